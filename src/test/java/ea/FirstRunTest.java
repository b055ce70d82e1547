/*
 * Follows a fresh start through its first states. FIRE is pressed in state 4 and the left soft key
 * in state 5, which turns sound on. FIRE again once the scene's subState reaches 2 leads to state
 * 7, where the backdrop and the command list are checked.
 */
package ea;

import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

import unnamed.GameEngine;

public class FirstRunTest {

    @Test
    public void languageThenSoundPromptThenTitleThenMainMenu() throws Exception {
        EaGame.start();
        EaGame.waitState(4);
        press(EaGame.FIRE);
        EaGame.waitState(5);
        assertEquals(0, GameEngine.getInstance().getLevel());
        press(EaGame.SOFT_LEFT);
        EaGame.waitState(6);
        assertTrue("sound on after yes", (Boolean) field(field(GameEngine.getInstance(), "audio"), "enabled"));
        waitFor("press a key", 10000, () -> (Integer) field(EaGame.scene(), "subState") == 2);
        press(EaGame.FIRE);
        EaGame.waitState(7);
        assertEquals("menu backdrop, not the loading bar", 0xff204060, screen(128, 128)[0]);
        short[] menu = (short[]) field(EaGame.scene(), "commands");
        // commands holds its entry count at index 0 and the entries from index 5, so the copy
        // takes menu[0] entries starting at index 5.
        assertArrayEquals(new short[] { 18, 24, 21, 22, 23, 14 }, java.util.Arrays.copyOfRange(menu, 5, 5 + menu[0]));
    }
}

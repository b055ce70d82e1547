/*
 * Opens menu choice 2 and uses FIRE to turn sound off, then music. It enters mode 3 and leaves it,
 * then backs out to mode -1 with CLEAR. It exits through the entry three above in the main menu,
 * restarts, and checks that music is still off and the level is 0.
 */
package ea;

import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

import unnamed.GameEngine;

public class OptionsTest {

    @Test
    public void soundMusicLanguageAndTheSettingsComeBackAfterARestart() throws Exception {
        EaGame.start();
        EaGame.toMainMenu();
        EaGame.choose(2);
        assertEquals(0, EaGame.mode());
        // The audio object is kept so that its enabled flag can be read after the toggle.
        Object audio = field(GameEngine.getInstance(), "audio");
        press(EaGame.FIRE);
        assertFalse("sound off", (Boolean) field(audio, "enabled"));
        press(EaGame.DOWN);
        press(EaGame.FIRE);
        assertFalse("music off", (Boolean) field(GameEngine.getInstance(), "musicOn"));
        press(EaGame.DOWN);
        press(EaGame.FIRE);
        assertEquals(3, EaGame.mode());
        press(EaGame.FIRE);
        assertEquals(0, EaGame.mode());
        press(EaGame.CLEAR);
        assertEquals(-1, EaGame.mode());

        // Three UPs reach the entry that leads to state 14, the same path ExitTest takes.
        press(EaGame.UP);
        press(EaGame.UP);
        press(EaGame.UP);
        press(EaGame.FIRE);
        EaGame.waitState(14);
        press(EaGame.SOFT_LEFT);
        // The pause gives the ending MIDlet time to finish before restart() starts a new one.
        sleep(300);
        restart();
        EaGame.waitState(5);
        assertFalse("music still off", (Boolean) field(GameEngine.getInstance(), "musicOn"));
        assertEquals(0, GameEngine.getInstance().getLevel());
    }
}

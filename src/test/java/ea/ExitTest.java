/*
 * Walks from the main menu to the entry above the selected one and confirms it. It answers state
 * 14 with the left soft key, then waits for the game MIDlet to stop running.
 */
package ea;

import static support.Emulator.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

import com.ea.sdk.SDKMIDlet;

public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        EaGame.start();
        EaGame.toMainMenu();
        press(EaGame.UP);
        press(EaGame.FIRE);
        EaGame.waitState(14);
        press(EaGame.SOFT_LEFT);
        waitFor("the MIDlet to end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof SDKMIDlet));
    }
}

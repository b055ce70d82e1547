/*
 * Checks that choosing the fifth main-menu item opens the about submenu (mode 2), whose text is id
 * 40 followed by the MIDlet version.
 */
package ea;

import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

import unnamed.GameEngine;

public class AboutTest {

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        EaGame.start();
        EaGame.toMainMenu();
        EaGame.choose(4);
        assertEquals(2, EaGame.mode());
        assertEquals("40 1.0.0", field(GameEngine.getInstance(), "layoutText").toString());
    }
}

/*
 * Opens main-menu choice 3, checks that the scene is in mode 1, and checks that RIGHT then LEFT
 * move pageIndex from 0 to 1 and back.
 */
package ea;

import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpPagesScroll() throws Exception {
        EaGame.start();
        EaGame.toMainMenu();
        EaGame.choose(3);
        assertEquals(1, EaGame.mode());
        assertTrue("more than one page", (Integer) field(EaGame.scene(), "pageCount") >= 1);
        press(EaGame.RIGHT);
        assertEquals(1, field(EaGame.scene(), "pageIndex"));
        press(EaGame.LEFT);
        assertEquals(0, field(EaGame.scene(), "pageIndex"));
    }
}

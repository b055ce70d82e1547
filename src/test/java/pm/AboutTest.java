/*
 * Chooses main-menu entry 581 and waits for page 4. selectedSprite must read text id 582 followed
 * by version 1.0.0, and the right soft key returns to page 0.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        start();
        toMainMenu();
        choose("mainMenuIds", 581);
        waitPage(4);
        assertEquals("582 1.0.0", get("selectedSprite").toString());
        press(SOFT_RIGHT);
        waitPage(0);
    }
}

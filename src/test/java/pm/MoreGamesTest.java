/*
 * Starts the game, opens the main-menu item with text id 578, and checks its screen (state 14)
 * stays up under FIRE until the right soft key returns to page 0 with sound key 1 playing.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesShowsItsScreenUntilBackReturnsToTheMenuAndItsMusic() throws Exception {
        start();
        toMainMenu();
        choose("mainMenuIds", 578);
        waitFor("the More Games screen", () -> state() == 14 && (Boolean) get("m_keyIsDetected"));
        assertTrue("loaded", (Boolean) get("s_ScreenReady"));
        // The screen's centre pixel on the 320x240 display must read black.
        assertEquals(0, pixel(160, 120));
        press(FIRE);
        assertEquals(14, state());
        press(SOFT_RIGHT);
        waitPage(0);
        waitFor("the menu music", () -> playing(1));
    }
}

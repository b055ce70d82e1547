/*
 * Checks that opening the settings page and going back from it each pass through state 2 before
 * the main menu state settles on the new page.
 */
package pm;

import static pm.PmGame.*;

import org.junit.Test;

public class TransitionTest {

    @Test
    public void menuPagesChangeThroughTheTransitionState() throws Exception {
        start();
        toMainMenu();
        choose("mainMenuIds", 354);
        waitFor("the transition", () -> state() == 2);
        waitPage(1);
        press(SOFT_RIGHT);
        waitFor("the transition back", () -> state() == 2);
        waitPage(0);
    }
}

/*
 * Opens help with main-menu entry 355 on page 3, then chooses topic 383 to reach page 6 with text
 * 384. Each press of the right soft key goes back one page, to 3 and then to 0.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpListsTopicsAndShowsATopicsText() throws Exception {
        start();
        toMainMenu();
        choose("mainMenuIds", 355);
        waitPage(3);
        choose("currentTopics", 383);
        waitPage(6);
        assertEquals(384, ((Number) get("helpText")).intValue());
        press(SOFT_RIGHT);
        waitPage(3);
        press(SOFT_RIGHT);
        waitPage(0);
    }
}

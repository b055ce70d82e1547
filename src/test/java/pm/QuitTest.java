/*
 * Chooses item 577 on the main menu, checks that the confirmation dialog opens while the game
 * stays in state 1, and confirms with the left soft key.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitAsksThenEndsTheRunLoopAndTheMidlet() throws Exception {
        start();
        toMainMenu();
        choose("mainMenuIds", 577);
        waitFor("the confirmation", () -> (Boolean) get("dialogOpen"));
        assertEquals(1, state());
        press(SOFT_LEFT);
        waitFor("the run loop to end", () -> ended());
        // Once the MIDlet has ended, the game's state field reads -1.
        assertEquals(-1, state());
    }
}

/*
 * In play, the right soft key opens the pause menu and next() steps one entry down and confirms
 * it. The test covers resume and pages 2 to 5, modes 0 and 1, page 7 with text 109, and page 6,
 * which quits to the main menu. Continuing from there must restore the saved money of 30.
 */
package ea;

import static ea.EaGame.*;
import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

import game.SceneGame;

public class PauseMenuTest {

    /** Moves to the next entry of the open pause menu and confirms it; gives the page it opened. */
    private static int next() throws Exception {
        key(DOWN);
        key(FIRE);
        return get("pauseMenuState");
    }

    @Test
    public void resumePagesSaveAndQuitWithoutSaving() throws Exception {
        newGame();
        tutorial();
        key(SOFT_RIGHT);
        key(FIRE);
        assertFalse((Boolean) field(scene(), "paused"));
        key(SOFT_RIGHT);
        assertEquals(2, next());
        // CLEAR closes the page and leaves the cursor on its entry, so each next() reaches the
        // following entry and pages 2, 3 and 4 come in order.
        key(CLEAR);
        assertEquals(3, next());
        assertEquals(88, ((short[]) field(scene(), "inventory"))[5]);
        key(CLEAR);
        assertEquals(4, next());
        key(FIRE);
        assertEquals(5, get("pauseMenuState"));
        // Two CLEARs are needed because page 5 was opened from inside page 4.
        key(CLEAR);
        key(CLEAR);
        next();
        assertEquals(0, mode());
        key(CLEAR);
        next();
        assertEquals(1, mode());
        key(CLEAR);
        assertEquals(7, next());
        assertEquals("109", text());
        key(SOFT_LEFT);
        assertFalse((Boolean) field(scene(), "paused"));
        use(13);
        key(SOFT_RIGHT);
        // Seven DOWNs here plus the one inside next() land on the entry that opens page 6.
        for (int i = 0; i < 7; i++) {
            key(DOWN);
        }
        assertEquals(6, next());
        key(SOFT_LEFT);
        until("the main menu", () -> state() == 7);
        key(DOWN);
        key(FIRE);
        until("play", () -> scene() instanceof SceneGame && state() == 1);
        assertEquals("the saved money", 30, get("money"));
    }
}

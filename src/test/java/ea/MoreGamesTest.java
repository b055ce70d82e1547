/*
 * Picks menu choice 1 and waits for state 9. After 200 ms of drawing, the pixel at row 64, column
 * 64 must be black in RGB; FIRE then returns to state 7.
 */
package ea;

import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesShowsItsScreenUntilAKey() throws Exception {
        EaGame.start();
        EaGame.toMainMenu();
        EaGame.choose(1);
        EaGame.waitState(9);
        sleep(200);
        assertEquals(0, screen(128, 128)[64 * 128 + 64] & 0xffffff);
        press(EaGame.FIRE);
        EaGame.waitState(7);
    }
}

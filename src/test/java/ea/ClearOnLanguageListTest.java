/*
 * Pressing CLEAR on the first-run language list (state 4) must keep the list without opening a
 * submenu; FIRE then still reaches state 5.
 */
package ea;

import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

public class ClearOnLanguageListTest {

    @Test
    public void clearKeepsTheListAndOpensNoOptions() throws Exception {
        EaGame.start();
        EaGame.waitState(4);
        press(EaGame.CLEAR);
        sleep(200);
        assertEquals(4, EaGame.state());
        assertEquals(-1, EaGame.mode());
        press(EaGame.FIRE);
        EaGame.waitState(5);
    }
}

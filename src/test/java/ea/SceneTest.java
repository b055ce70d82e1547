/*
 * Checks the cursor in play. RIGHT changes the type under it from 21 to 16, and FIRE there moves
 * to room 1. Object 13 opens state 3, whose first choice raises money to 35, and uses of object 12
 * then spend it.
 */
package ea;

import static ea.EaGame.*;
import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

public class SceneTest {

    @Test
    public void cursorActionMenuMoneyAndDoors() throws Exception {
        newGame();
        tutorial();
        assertEquals(21, type());
        key(RIGHT);
        assertEquals(16, type());
        key(FIRE);
        assertEquals(1, get("roomIndex"));
        assertEquals(18, type());
        to(13);
        key(FIRE);
        assertEquals(3, state());
        assertEquals(280, ((short[]) field(scene(), "choiceItems"))[5]);
        key(FIRE);
        assertEquals(35, get("money"));
        use(12);
        use(12);
        // Two uses at 15 each take the money from 35 to 5. The third costs more than the 5 left,
        // so message 66 shows and the money stays at 5.
        assertEquals(5, get("money"));
        use(12);
        assertEquals("66", message());
        assertEquals(5, get("money"));
    }
}

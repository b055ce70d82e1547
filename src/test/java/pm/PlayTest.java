package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class PlayTest {

    static final int LEFT = -3;

    /** Holds the arrow key until the pointer homes onto something, and gives its entity slot. */
    static int pointAt(int key) throws Exception {
        display().keyPressed(key);
        try {
            waitFor("the pointer on a target", () -> (Short) get("focusIcon") != -1);
        } finally {
            display().keyReleased(key);
        }
        return (Short) get("focusIcon");
    }

    @Test
    public void anObjectsActionRunsItsScript() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        assertEquals("the third object", 2, pointAt(LEFT));
        waitFor("the tooltip", () -> (Boolean) get("autoPlay"));
        assertEquals("the object's caption", (short) 600, get("cursorY"));
        press(FIRE);
        waitFor("the action list", () -> (Byte) get("gameMode") == 1);
        choose("hudStrings", 601);
        waitFor("the flag set by the script", () -> ((boolean[]) get("boolsB"))[0]);
        waitState(3);
        int objects = (Integer) get("objectCount");
        assertEquals("the leader walked to the object's approach cell", 14, ((int[]) get("posX"))[objects] >> 16);
        assertEquals("the notice's title", (short) 602, ((short[]) get("charXs"))[0]);
        press(FIRE);
        waitState(0);
        assertEquals("the notice is taken off the ring", 0, get("charState"));
    }
}

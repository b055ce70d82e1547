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

    /** Interpreter slot 0's script (the leader's): a shared block index, 30 its idle script, -1 none. */
    static short leaderScript() throws Exception {
        return (Short) support.Emulator.field(((Object[]) get("items"))[0], "target");
    }

    /**
     * The leader idles in block 30; the pointer homes onto the object and shows its caption, FIRE
     * lists its action, and the chosen action walks the leader next to it and runs its script,
     * which sets a flag and a counter, shows a notice and saves; a key closes the notice. FIRE on
     * the object while its action runs offers only removing it (268). Continue after a restart
     * reads the flag and counter back.
     */
    @Test
    public void anObjectsActionRunsItsScript() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        waitFor("the idle script", () -> leaderScript() == 30);
        assertEquals("the third object", 2, pointAt(LEFT));
        waitFor("the tooltip", () -> (Boolean) get("autoPlay"));
        assertEquals("the object's caption", (short) 600, get("cursorY"));
        press(FIRE);
        waitFor("the action list", () -> (Byte) get("gameMode") == 1);
        choose("hudStrings", 601);
        waitFor("the action", () -> leaderScript() == 1);
        press(FIRE);
        waitFor("the list of a queued target", () -> (Byte) get("gameMode") == 1);
        assertEquals("remove the move", (short) 268, ((short[]) get("hudStrings"))[0]);
        press(FIRE);
        waitFor("the list closed", () -> (Byte) get("gameMode") == 0);
        waitFor("the flag set by the script", () -> ((boolean[]) get("boolsB"))[0]);
        waitState(3);
        int objects = (Integer) get("objectCount");
        assertEquals("the leader walked to the object's approach cell", 14, ((int[]) get("posX"))[objects] >> 16);
        assertEquals("the notice's title", (short) 602, ((short[]) get("charXs"))[0]);
        press(FIRE);
        waitState(0);
        assertEquals("the notice is taken off the ring", 0, get("charState"));
        waitFor("the checkpoint", () -> ((boolean[]) get("slotUsed"))[0]);

        restart();
        waitFor("the sound question", () -> state() == 7 && titleState() == 1);
        press(SOFT_LEFT);
        pressUntilMainMenu();
        waitPage(0);
        choose("mainMenuIds", 580);
        waitPage(5);
        choose("saveMenuIds", -50);
        waitFor("the intro", () -> state() == 15);
        press(SOFT_RIGHT);
        waitState(0);
        assertTrue("the flag", ((boolean[]) get("boolsB"))[0]);
        assertEquals("the counter", 1, ((int[]) get("ScriptInterpreter", "counters"))[0]);
    }

    /**
     * From play, the left soft key opens the in-game menu and back returns; the right soft key
     * opens the pause menu, whose settings and help come back to it, and resume and reset resume.
     */
    @Test
    public void theInGameAndPauseMenusOpenFromPlayAndComeBack() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        press(SOFT_LEFT);
        waitState(6);
        assertArrayEquals("no quest or trophy yet", new short[] {-2, -2, 372, 373, 374, -2}, (short[]) get("menuItems"));
        press(SOFT_RIGHT);
        waitState(0);

        press(SOFT_RIGHT);
        waitState(5);
        assertArrayEquals(new short[] {194, 195, 354, 355, 196, 197}, (short[]) get("pauseMenuItems"));
        choose("pauseMenuItems", 354);
        waitPage(1);
        press(SOFT_RIGHT);
        waitState(5);
        choose("pauseMenuItems", 355);
        waitPage(3);
        press(SOFT_RIGHT);
        waitState(5);
        choose("pauseMenuItems", 194);
        waitState(0);
        press(SOFT_RIGHT);
        waitState(5);
        choose("pauseMenuItems", 195);
        waitState(0);
        assertEquals("the map is still loaded", (byte) 24, get("mapColumns"));
        assertNotNull(get("posX"));
    }
}

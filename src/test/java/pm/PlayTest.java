package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class PlayTest {

    static final int LEFT = -3;

    /** Holds the arrow key until the pointer homes onto something else, and gives its entity slot. */
    static int pointAt(int key) throws Exception {
        short before = (Short) get("focusIcon");
        display().keyPressed(key);
        try {
            waitFor("the pointer on a target", () -> (Short) get("focusIcon") != -1 && (Short) get("focusIcon") != before);
        } finally {
            display().keyReleased(key);
            support.Emulator.sleep(120);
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
     * which sets a flag and a counter, shows a notice, walks to the other object and saves; the other object's action waits (op 22) while the game runs on; a key closes the notice. FIRE on
     * the object while its action runs offers only removing it (268). Continue after a restart
     * reads the flag and counter back.
     */
    @Test
    public void anObjectsActionRunsItsScript() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        waitFor("the idle script", () -> leaderScript() == 30);
        int camera = (Integer) get("cameraX2");
        assertEquals("the third object", 2, pointAt(LEFT));
        waitFor("the camera following", () -> (Integer) get("cameraX2") < camera);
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
        waitState(3);
        assertTrue("the flag set by the script", ((boolean[]) get("boolsB"))[0]);
        assertEquals("the notice's title", (short) 602, ((short[]) get("charXs"))[0]);
        press(FIRE);
        waitState(0);
        assertEquals("the notice is taken off the ring", 0, get("charState"));
        waitFor("the checkpoint", () -> ((boolean[]) get("slotUsed"))[0]);
        int objects = (Integer) get("objectCount");
        waitFor("the walk to the other object", () -> ((int[]) get("posX"))[objects] >> 16 == 12);
        assertEquals("the fourth object", 3, pointAt(LEFT));
        press(FIRE);
        waitFor("its action list", () -> (Byte) get("gameMode") == 1);
        choose("hudStrings", 605);
        waitFor("its action", () -> leaderScript() == 3);
        int frame = (Integer) get("chunkFrame");
        waitFor("frames of play", () -> (Integer) get("chunkFrame") > frame + 20);
        assertEquals("op 81 took its operand, op 22 waits frame by frame", 3, leaderScript());
        assertEquals("on the same map", (byte) 4, get("currentLevel"));

        NewGameTest.restartAndContinue();
        assertTrue("the flag", ((boolean[]) get("boolsB"))[0]);
        assertEquals("the counter", 1, ((int[]) get("ScriptInterpreter", "counters"))[0]);
    }

    /**
     * The cutscene that play queues on its first entry plays its steps (FIRE moves on) and returns
     * to play. From play, the left soft key opens the in-game menu and back returns; the right
     * soft key opens the pause menu, whose settings and help come back to it, and resume and reset
     * resume.
     */
    @Test
    public void theCutsceneAndTheMenusOfPlay() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoIntro();
        int segments = ((short[][]) get("animTable"))[0].length;
        waitFor("the cutscene's end", () -> {
            press(FIRE);
            return state() == 0;
        });
        assertTrue("every segment played", (Byte) get("animSubStep") >= segments);
        assertEquals("and every page", ((int[][]) get("bossPatternsB"))[0].length, (int) (Byte) get("animStep"));
        waitState(0);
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

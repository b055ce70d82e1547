/*
 * After the tutorial, lets the motives run down. Messages 299 and 298 arrive, then a forced sleep
 * in state 2 moves timeOfDay on by 120 and leaves motiveValues[1] at 1300. A chosen sleep gives
 * the same two-hour step, and the test reads messages until 91, which leads back to state 7.
 */
package ea;

import static ea.EaGame.*;
import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

import game.SceneGame;

public class MotiveTest {

    @Test
    public void motivesFallWarnForceSleepAndTheFirstEndsTheGame() throws Exception {
        newGame();
        tutorial();
        int[] motives = (int[]) field(SceneGame.class, "motiveValues");
        assertEquals("299", message());
        assertEquals("298", message());
        until("forced sleep", () -> state() == 2);
        int time = get("timeOfDay");
        assertEquals("107", message());
        // The delta of 1 allows for the minute that a frame can add after the time was read.
        assertEquals(time + 120, get("timeOfDay"), 1);
        assertEquals(1300, motives[1]);

        use(11);
        assertEquals(2, state());
        int bedtime = get("timeOfDay");
        until("waking", () -> state() != 2);
        assertEquals("two hours on (and the minute of that frame)", bedtime + 120, get("timeOfDay"), 1);
        assertArrayEquals("a day on, no drift from 0", new int[9], (int[]) field(scene(), "objectStats"));

        // The condition calls message() on each pass, so the empty loop reads messages one by one
        // until "91" arrives.
        while (!message().equals("91")) {
        }
        until("the main menu", () -> state() == 7);
    }
}

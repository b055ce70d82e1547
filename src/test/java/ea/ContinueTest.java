/*
 * Plays a new game through the tutorial and a quest, saves and quits, then continues from the main
 * menu and expects the same clock, motives, money, objects, items and quest state, in room 0.
 */
package ea;

import static ea.EaGame.*;
import static org.junit.Assert.*;
import static support.Emulator.*;

import java.util.Arrays;

import org.junit.Test;

import game.SceneGame;

public class ContinueTest {

    /**
     * Snapshot of what a save must keep, joined into one string so both games compare with a
     * single assertEquals.
     */
    private static String kept() throws Exception {
        return Arrays.deepToString(new Object[] { get("timeOfDay"), field(SceneGame.class, "motiveValues"), get("money"),
                field(scene(), "objectStats"), field(scene(), "objectClasses"), field(scene(), "itemOwned"),
                field(scene(), "questGiver"), field(scene(), "questStep"), field(scene(), "questProgress") });
    }

    @Test
    public void saveAndQuitFromAHighSlotThenContinueRestoresTheGame() throws Exception {
        newGame();
        tutorial();
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        quest(22, 12, 13, 14, 22, 23, 22, 22, 23);
        to(14);
        String kept = kept();
        saveAndQuit();
        key(DOWN);
        key(FIRE);
        until("play", () -> scene() instanceof SceneGame && state() == 1);
        assertEquals(kept, kept());
        assertEquals(0, get("roomIndex"));
    }
}

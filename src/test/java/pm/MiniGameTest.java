package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

import support.Emulator;

/**
 * The mini-games, started by scripts in the data (op 37) from play: an object's action starts the
 * throw, the bars and the shake in turn, then opens the versus screen; the catch and the duel are
 * actions listed on units. Each game opens on its rules, is played with its keys and returns to
 * play with its result: the rules' unlock flag, points and the win (2) or lose (3) sound.
 */
public class MiniGameTest {

    static final int LEFT = -3, RIGHT = -4;

    static int i(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static boolean unlocked(int flag) throws Exception {
        return (i("frameLimit") & 1 << flag) != 0;
    }

    /** Points at the object (its caption 630), from wherever the pointer was left: left a little, then right onto it. */
    static void pointAtObject() throws Exception {
        waitFor("the idle script", () -> PlayTest.leaderScript() == 30);
        waitFor("the object", () -> {
            display().keyPressed(LEFT);
            Emulator.sleep(300);
            display().keyReleased(LEFT);
            PlayTest.pointAt(RIGHT);
            Emulator.sleep(300);
            return (Boolean) get("autoPlay") && (Short) get("cursorY") == 630;
        });
    }

    /** Points at a unit (they stand right of the objects) and chooses the action listed on units; gives the unit. */
    static int againstAUnit(int text, int game) throws Exception {
        int base = i("objectCount");
        PlayTest.pointAt(LEFT);
        waitFor("a unit", () -> PlayTest.pointAt(RIGHT) >= base);
        int unit = (Short) get("focusIcon") - base;
        act(text, game);
        return unit;
    }

    /** Chooses the action on the entity under the pointer. */
    static void chooseAction(int text) throws Exception {
        waitFor("the tooltip", () -> (Boolean) get("autoPlay"));
        press(FIRE);
        waitFor("the action list", () -> (Byte) get("gameMode") == 1);
        choose("hudStrings", text);
    }

    /** Chooses the action on the entity under the pointer; the game starts on its rules screen. */
    static void act(int text, int game) throws Exception {
        chooseAction(text);
        waitFor("game " + game, () -> i("g_selection") == game && (Byte) get("gameMode") == 2);
    }

    /** The result is in and play goes on. */
    static void backToPlay(int sound) throws Exception {
        waitFor("play", () -> i("g_selection") == -1 && (Byte) get("gameMode") == 0);
        assertTrue("sound " + sound, playing(sound));
    }

    @Test
    public void anObjectStartsTheThrowTheBarsTheShakeAndTheVersusScreen() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        int points = i("langId");
        waitFor("the idle script", () -> PlayTest.leaderScript() == 30);
        PlayTest.pointAt(DOWN);
        act(631, 0);
        assertEquals("the rules", 1, i("throwScreen"));
        press(SOFT_LEFT);
        waitFor("the opening, then play", () -> i("throwScreen") == 2);
        assertTrue("rules read", unlocked(7));
        int gap = ((int[]) get("gapPositions"))[0];
        waitFor("the cursor on the gap", () -> Math.abs(i("sweepFraction") - gap) < 1500);
        press(FIRE);
        waitFor("round 1", () -> i("throwRound") == 1);
        press(SOFT_LEFT);
        backToPlay(2);
        assertTrue("points", i("langId") > points);
        assertEquals("round 3 not reached: no replay", 0, i("frameLimit") & 1 << 12);

        pointAtObject();
        act(631, 2);
        assertEquals("the rules", 1, i("barsScreen"));
        press(SOFT_LEFT);
        waitFor("the opening, then play", () -> i("barsScreen") == 2);
        assertTrue("rules read", unlocked(8));
        while (i("barsRound") == 0) {          // keep the three bars up for a round
            press(FIRE);
            press(RIGHT);
        }
        press(SOFT_LEFT);
        backToPlay(2);

        pointAtObject();
        act(631, 3);
        assertEquals("the rules", 2, i("shakeScreen"));
        press(SOFT_LEFT);
        waitFor("the opening, then play", () -> i("shakeScreen") == 3);
        assertTrue("rules read", unlocked(5));
        while (i("shakeStage") == 0) {         // the side each answer asks for
            boolean left = ((boolean[]) get("rowActive"))[((int[]) get("gaugeRowStarts"))[0] - i("answerBase")];
            press(left ? LEFT : RIGHT);
            waitFor("judged", () -> i("shakeScreen") == 3);
        }
        press(SOFT_LEFT);
        backToPlay(2);

        pointAtObject();
        chooseAction(631);
        waitState(13);
        press(FIRE);                            // the current stage: back to play
        waitState(0);
    }

    @Test
    public void theCatchAndTheDuelArePlayedAgainstAUnit() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        waitFor("the idle script", () -> PlayTest.leaderScript() == 30);
        int unit = againstAUnit(634, 1);
        assertEquals("the unit", unit, i("catchTarget"));
        assertEquals("the rules", 2, i("catchScreen"));
        press(SOFT_LEFT);
        waitFor("the turn, the opening, then play", () -> i("catchScreen") == 4);
        assertTrue("rules read", unlocked(9));
        int points = i("langId");
        waitFor("the marker in the zone", () -> Math.abs(i("markerX") - i("zoneCenter")) < 3);
        press(FIRE);
        waitFor("round 1", () -> i("catchRound") == 1);
        assertTrue("points", i("langId") > points);
        waitFor("the next zone", () -> i("catchScreen") == 4);
        waitFor("the marker off the narrowed zone", () -> i("zoneScale") == 6553 && Math.abs(i("markerX") - i("zoneCenter")) > 40);
        press(FIRE);
        waitFor("a miss", () -> i("catchScreen") == 7);
        waitFor("lost", () -> {
            press(SOFT_LEFT);
            return i("g_selection") == -1;
        });
        backToPlay(3);

        java.lang.reflect.Method free = type("Device").getMethod("isPlayerDone", int.class);
        waitFor("the missed unit free to act", () -> (Boolean) free.invoke(null, unit));
        assertEquals("the opponent", againstAUnit(635, 4), i("opponentIndex"));
        assertEquals("the rules", 2, i("duelScreen"));
        press(SOFT_LEFT);
        waitFor("the opening, then the fight", () -> i("duelScreen") == 3);
        assertTrue("rules read", unlocked(6));
        while (i("duelScreen") == 3) {          // strike whenever idle
            press(RIGHT);
        }
        assertEquals("won: the two choices", 5, i("duelScreen"));
        Object choice = get("choiceTween");
        waitFor("the choice", () -> {
            press(LEFT);
            return (Integer) Emulator.field(choice, "value") == i("firstChoice");
        });
        press(SOFT_LEFT);
        backToPlay(2);
    }
}

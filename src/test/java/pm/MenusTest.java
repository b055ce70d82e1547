package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class MenusTest {

    static final int LEFT = -3, RIGHT = -4;

    static int counter(int c) throws Exception {
        return ((int[]) get("ScriptInterpreter", "counters"))[c];
    }

    /** Points at the entity, lists its actions and chooses the one with the text id. */
    static void act(int key, int entity, int textId) throws Exception {
        waitFor("entity " + entity, () -> PlayTest.pointAt(key) == entity);
        MiniGameTest.chooseAction(textId);
    }

    /**
     * A quest in play: the quest action on its giver (object 2) starts quest 0 and opens its page;
     * the first stage's rows on object 3 carry options, and the chosen one (1) runs its block and
     * moves on; the last stage's row on the giver finishes it. The quest pages (370) show the
     * running quest, the finished list (371) the finished one with the options chosen. Quest 1,
     * offered then on object 3, ends with the option of its only stage. The options chosen are
     * saved and read back by Continue after a restart.
     */
    @Test
    public void aQuestStartsAdvancesAndFinishesInPlay() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        waitFor("the idle script", () -> PlayTest.leaderScript() == 30);
        act(LEFT, 2, 1301);
        waitState(4);
        assertEquals("quest 0 runs", 0, get("currentQuest"));
        assertEquals("its first stage's text", "1303", get("helpTitle").toString());
        press(SOFT_RIGHT);
        waitState(0);
        waitFor("its start block", () -> counter(2) == 1);

        act(LEFT, 3, 1305);
        waitState(4);
        assertEquals("the next stage", 1, get("currentStep"));
        assertEquals("option 1", 1, ((byte[][]) get("choiceState"))[0][0]);
        press(SOFT_RIGHT);
        waitState(0);
        waitFor("the option's block", () -> counter(3) == 1);
        press(SOFT_LEFT);
        waitState(6);
        choose("menuItems", 370);
        waitState(4);
        assertEquals("the running stage's text", "1308", get("helpTitle").toString());
        assertEquals("its title and the option chosen", 2, get("helpPageCount"));
        press(SOFT_RIGHT);
        waitState(6);
        press(SOFT_RIGHT);
        waitState(0);

        act(RIGHT, 2, 1309);
        waitState(4);
        assertEquals("finished", 1, get("doneMask"));
        assertEquals(-1, get("currentQuest"));
        closeFinishedQuestDialog();
        press(SOFT_LEFT);
        waitState(6);
        choose("menuItems", 371);
        waitState(19);
        assertArrayEquals("the finished quest's name", new short[] {1300}, (short[]) get("unlockedNames"));
        press(FIRE);
        waitState(4);
        assertEquals("quest 0", (short) 0, get("rowValue"));
        assertEquals("its title and both options chosen", 3, get("helpPageCount"));
        press(RIGHT);
        assertEquals("1307", get("helpPageText").toString());
        press(SOFT_RIGHT);
        waitState(19);
        press(SOFT_RIGHT);
        waitState(6);
        press(SOFT_RIGHT);
        waitState(0);

        act(LEFT, 3, 1321);
        waitState(4);
        assertEquals("quest 1 runs", 1, get("currentQuest"));
        press(SOFT_RIGHT);
        waitState(0);
        act(RIGHT, 2, 1325);
        waitState(4);
        assertEquals("its one stage's ending option finishes it", 3, get("doneMask"));
        closeFinishedQuestDialog();
        press(SOFT_RIGHT);
        waitState(5);
        choose("pauseMenuItems", 196);
        press(SOFT_LEFT);
        waitPage(0);
        exitFromMainMenu();
        NewGameTest.restartAndContinue();
        byte[][] choices = (byte[][]) get("choiceState");
        assertArrayEquals("quest 0's saved options", new byte[] {1, 0}, choices[0]);
        assertArrayEquals("quest 1's", new byte[] {0}, choices[1]);
    }

    /** From a quest's ending row: back to play, where the finished quest's dialog opens, and closed. */
    private static void closeFinishedQuestDialog() throws Exception {
        press(SOFT_RIGHT);
        waitState(0);
        waitFor("the dialog of a finished quest", () -> (Boolean) get("dialogOpen"));
        press(FIRE);
        waitFor("the dialog closed", () -> !(Boolean) get("dialogOpen") && state() == 0);
    }

    /**
     * An object's action (block 300) records a trophy, a character met, a stat and a score, and
     * opens the wardrobe: a changed colour is kept and play goes on. The in-game menu then shows
     * what play recorded: statistics, trophies, extras and a character's card; item 376 stays hidden.
     */
    @Test
    public void theMenuShowsWhatPlayRecorded() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        PlayTest.pointAt(RIGHT);
        waitFor("the tooltip", () -> (Boolean) get("autoPlay"));
        assertEquals((short) 1600, get("cursorY"));
        press(FIRE);
        waitFor("the action list", () -> (Byte) get("gameMode") == 1);
        choose("hudStrings", 1601);
        waitState(9);
        byte[] colours = (byte[]) get("dataA");
        byte colour = colours[0];
        press(DOWN);
        press(DOWN);
        press(RIGHT);
        assertNotEquals("a colour", colour, colours[0]);
        colour = colours[0];
        press(SOFT_LEFT);
        waitState(0);
        assertEquals("the look is kept", colour, ((byte[]) get("dataA"))[0]);

        press(SOFT_LEFT);
        waitState(6);
        short[] items = (short[]) get("menuItems");
        assertEquals("376 is hidden, as 370 and 371 with no quest", -2, items[5]);

        choose("menuItems", 372);
        waitState(20);
        assertEquals(40, ((int[]) get("dataD"))[0]);
        assertEquals(30, ((int[]) get("bounds"))[0]);
        press(SOFT_RIGHT);
        waitState(6);

        choose("menuItems", 373);
        waitState(21);
        assertArrayEquals("trophy 1, then the placeholders", new short[] {1401, 465, 465}, (short[]) get("listNames"));
        press(SOFT_RIGHT);
        waitState(6);

        choose("menuItems", 374);
        waitState(18);
        assertArrayEquals("only the character met", new byte[] {2}, (byte[]) get("extraIds"));
        assertArrayEquals(new short[] {1201}, (short[]) get("extraNames"));
        press(FIRE);
        waitState(17);
        assertEquals(2, get("detailIndex"));
        assertTrue("its name in the title", get("detailTitle").toString().contains("1201"));
        press(SOFT_RIGHT);
        waitState(18);
        press(SOFT_RIGHT);
        waitState(6);
        press(SOFT_RIGHT);
        waitState(0);
    }
}

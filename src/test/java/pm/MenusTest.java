package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class MenusTest {

    static final int LEFT = -3, RIGHT = -4;

    static void set(String field, Object value) throws Exception {
        java.lang.reflect.Field f = type("Device").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The quest pages (4) and the list of finished quests (19). Nothing in the code starts or
     * finishes a quest yet (tryActivate and advanceStep have no caller), so the test records what
     * they would: quest 0 finished with its option 0, quest 1 running at its first step.
     */
    @Test
    public void questPagesOpenFromTheMenuAndTheUnlocksAndReturn() throws Exception {
        start();
        toMainMenu();
        NewGameTest.newGameIntoPlay();
        ((byte[][]) get("choiceState"))[0][0] = 0;
        set("doneMask", 1);
        set("currentStep", 0);
        set("currentQuest", 1);
        press(SOFT_LEFT);
        waitState(6);

        choose("menuItems", 370);
        waitState(4);
        assertEquals("the running quest's step", "1313", get("helpTitle").toString());
        assertEquals("its title, no option chosen yet", 1, get("helpPageCount"));
        press(SOFT_RIGHT);
        waitState(6);
        assertNull("the exit clears the pages' texts", get("helpTitle"));

        choose("menuItems", 371);
        waitState(19);
        assertArrayEquals("the finished quest's name", new short[] {1300}, (short[]) get("unlockedNames"));
        press(FIRE);
        waitState(4);
        assertEquals("quest 0", (short) 0, get("rowValue"));
        assertEquals("its title and the option chosen", 2, get("helpPageCount"));
        press(RIGHT);
        assertEquals(1, get("helpPage"));
        assertEquals("1304", get("helpPageText").toString());
        assertNotNull("the page count", get("helpPageLabel"));
        press(SOFT_RIGHT);
        waitState(19);
        assertNull(get("helpPageLabel"));
        press(SOFT_RIGHT);
        waitState(6);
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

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
}

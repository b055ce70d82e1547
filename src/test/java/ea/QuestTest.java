/*
 * Checks the tutorial's message order and a three-key action on object 0. It then runs four quests
 * through quest(), each a chain of object uses. Item 0 is owned after the first quest and gone
 * after the second. Money goes from 30 to 2135 by the end, and message 117 follows.
 */
package ea;

import static ea.EaGame.*;
import static org.junit.Assert.*;
import static support.Emulator.*;

import org.junit.Test;

public class QuestTest {

    @Test
    public void tutorialSocialActionAndEveryQuest() throws Exception {
        newGame();
        assertEquals("92 93 96 94 95", tutorial());
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(4096, ((int[]) field(scene(), "objectStats"))[0]);
        assertEquals(5, ((byte[]) field(scene(), "objectClasses"))[0]);

        quest(22, 12, 13, 14, 22, 23, 22, 22, 23);
        byte[] items = (byte[]) field(scene(), "itemOwned");
        assertEquals(1, items[0]);
        quest(21, 23, 22);
        assertEquals(0, items[0]);
        assertEquals(30, get("money"));
        quest(24, 26, 24, 26, 24, 25, 24, 25);
        quest(27, 26, 27, 14, 26, 23, 21, 23, 22, 23, 28, 28, 23);
        assertEquals(2135, get("money"));
        assertEquals("117", message());
    }
}

package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NewGameTest {

    static final int RIGHT = -4;

    /**
     * Option select, wardrobe and card choice: each key changes its choice, confirm and back move on
     * and back. The first option (439) stands in the white band at the top of option select: its
     * text is drawn dark.
     */
    @Test
    public void newGameScreensGoForwardAndBack() throws Exception {
        start();
        toMainMenu();
        assertEquals("no Continue without a saved game", -2, ((short[]) get("mainMenuIds"))[1]);
        choose("mainMenuIds", 579);
        waitState(11);
        assertEquals("the first free slot", 0, get("currentSlot2"));
        int dark = 0;
        for (int y = 33; y < 45; y++) {
            for (int x = 140; x < 180; x++) {
                dark += pixel(x, y) < 0x404040 ? 1 : 0;
            }
        }
        assertTrue("dark pixels of 439 on white", dark > 10);
        press(DOWN);
        assertEquals(1, get("selectedOption"));
        press(SOFT_RIGHT);
        waitPage(0);

        choose("mainMenuIds", 579);
        waitState(11);
        press(DOWN);
        press(SOFT_LEFT);
        waitState(9);
        byte[] look = (byte[]) get("dataB");
        byte[] colours = (byte[]) get("dataA");
        assertEquals("the option's code", 1, look[4]);
        assertEquals("its map", 3, look[1]);
        byte colour = colours[0];
        press(RIGHT);
        assertEquals("first part", 1, look[0]);
        press(DOWN);
        press(RIGHT);
        assertEquals("second part", 2, look[5]);
        press(DOWN);
        press(RIGHT);
        assertNotEquals("a colour", colour, colours[0]);
        press(SOFT_RIGHT);
        waitState(11);
        press(SOFT_LEFT);
        waitState(9);
        press(SOFT_LEFT);
        waitState(10);
        press(DOWN);
        assertEquals("the card", 1, look[2]);
        press(SOFT_RIGHT);
        waitState(9);
        press(SOFT_LEFT);
        waitState(10);
        press(SOFT_LEFT);
        waitState(12);
        press(SOFT_RIGHT);
        waitState(10);
    }

    /**
     * The name and look go into play on the first map, which runs without an exception; quitting
     * through the pause menu saves the slot, and Continue after a restart reads it back.
     */
    @Test
    public void aNewGameIsPlayedSavedAndContinuedAfterARestart() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            start();
            toMainMenu();
            newGameIntoPlay();
            int frame = (Integer) get("chunkFrame");
            waitFor("frames of play", () -> state() == 0 && (Integer) get("chunkFrame") > frame + 20);
        } finally {
            System.setOut(console);
            console.print(printed);
        }
        assertFalse(printed.toString().contains("it's execute"));
        assertEquals("up to 8 letters", "BAAAAAAA", get("textItem").toString());
        assertEquals((byte) 24, get("mapColumns"));
        assertEquals((byte) 40, get("mapRows"));
        Object[] units = (Object[]) get("units");
        int[] xs = (int[]) get("posX"), ys = (int[]) get("posY");
        int objects = (Integer) get("objectCount");
        assertNotNull(units[0]);
        assertEquals(7, (byte) get("playerCount"));
        for (int unit = 0; unit < units.length; unit++) {
            int x = xs[objects + unit], y = ys[objects + unit];
            assertTrue("unit " + unit + " on the walk layer",
                    units[unit] == null || x >= 0 && x < 24 << 16 && y >= 0 && y < 24 << 16);
        }
        int x = (Integer) get("cameraX2"), y = (Integer) get("cameraY3");
        assertTrue("camera on the map", x > 0 && x <= (Integer) get("cameraX3") && y > 0 && y <= (Integer) get("cameraY4"));
        assertEquals("the map music, looped", -1, support.Emulator.field(player(0), "iLoopCount"));
        assertFalse("no slot used yet", ((boolean[]) get("slotUsed"))[0]);

        press(SOFT_RIGHT);
        waitState(5);
        choose("pauseMenuItems", 196);
        press(SOFT_LEFT);
        waitPage(0);
        assertTrue("slot 0 saved", ((boolean[]) get("slotUsed"))[0]);
        assertEquals("Continue shown", 580, ((short[]) get("mainMenuIds"))[1]);

        exitFromMainMenu();
        restartAndContinue();
        assertEquals("BAAAAAAA", get("textItem").toString());
        assertEquals(4, ((byte[]) get("dataB"))[1]);
        assertEquals((byte) 4, get("currentLevel"));
    }

    /**
     * After a restart, with the settings saved, a New Game starts from fresh progress data and
     * goes into play.
     */
    @Test
    public void aNewGameAfterARestartGoesIntoPlay() throws Exception {
        start();
        toMainMenu();
        exitFromMainMenu();
        restartToMainMenu();
        newGameIntoPlay();
        int frame = (Integer) get("chunkFrame");
        waitFor("frames of play", () -> state() == 0 && (Integer) get("chunkFrame") > frame + 20);
    }

    /** Starts the game again (the settings are saved) and continues the game in slot 0 into play. */
    static void restartAndContinue() throws Exception {
        restartToMainMenu();
        choose("mainMenuIds", 580);
        waitPage(5);
        choose("saveMenuIds", -50);
        waitFor("the intro", () -> state() == 15);
        press(SOFT_RIGHT);
        waitState(0);
    }

    static void restartToMainMenu() throws Exception {
        restart();
        waitFor("the sound question", () -> state() == 7 && titleState() == 1);
        press(SOFT_LEFT);
        pressUntilMainMenu();
        waitPage(0);
    }

    /** From the main menu: New Game, the first option, look and card, a name, into play. */
    static void newGameIntoPlay() throws Exception {
        newGameIntoIntro();
        press(SOFT_RIGHT);
        waitState(0);
    }

    /** From the main menu: New Game, the first option, look and card, a name, into the intro. */
    static void newGameIntoIntro() throws Exception {
        choose("mainMenuIds", 579);
        waitState(11);
        press(SOFT_LEFT);
        waitState(9);
        press(SOFT_LEFT);
        waitState(10);
        press(SOFT_LEFT);
        waitState(12);
        press(DOWN);
        for (int letter = 0; letter < 8; letter++) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        waitFor("the dialog", () -> (Boolean) get("dialogOpen"));
        press(SOFT_LEFT);
        waitFor("the intro", () -> state() == 15);
    }
}

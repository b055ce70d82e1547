/*
 * Flips three settings flags and turns sound off on the settings page, then exits and restarts the
 * game in the same emulator, and checks that the flags come back from the record store.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theSettingsAreSavedAndComeBackAfterARestart() throws Exception {
        start();
        toMainMenu();
        choose("mainMenuIds", 354);
        waitPage(1);
        // Each flag is read first so that each choice below picks the item that inverts it, for
        // example 188 when musicOn is true and 187 when it is false.
        boolean vibration = (Boolean) get("musicOn"), hints = (Boolean) get("firstRun"), speed = (Boolean) get("vibrateOn");
        choose("optionItems", 175);
        assertFalse("sound off", (Boolean) get("MusicPlayer", "s_Enabled"));
        choose("optionItems", vibration ? 188 : 187);
        choose("optionItems", hints ? 189 : 190);
        choose("optionItems", speed ? 191 : 192);
        assertEquals(!vibration, get("musicOn"));
        assertEquals(!hints, get("firstRun"));
        assertEquals(!speed, get("vibrateOn"));
        press(SOFT_RIGHT);
        waitPage(0);

        exitFromMainMenu();
        // The emulator keeps its in-memory record stores across the restart, so only the game's
        // saved data can bring the flags back.
        restart();
        // the language is known now: the title starts at the sound question
        waitFor("the sound question", () -> state() == 7 && titleState() == 1);
        assertEquals(!vibration, get("musicOn"));
        assertEquals(!hints, get("firstRun"));
        assertEquals(!speed, get("vibrateOn"));
    }
}

/*
 * Follows a first start through the title states: a language picked one entry down, sound
 * declined, then the splash with its image loaded, the logo, and on to the main menu.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleTest {

    @Test
    public void firstRunAsksTheLanguageAndSoundThenShowsTheSplashAndTheLogo() throws Exception {
        start();
        waitFor("the language menu", () -> state() == 7 && titleState() == 0);
        press(DOWN);
        press(FIRE);
        waitFor("the sound question", () -> titleState() == 1);
        // Pressing DOWN once before FIRE has to leave language 1 in currentSlot.
        assertEquals("the chosen language", (byte) 1, get("currentSlot"));
        press(SOFT_RIGHT);
        waitFor("the splash", () -> state() == 7 && titleState() == 2);
        assertFalse("sound off", (Boolean) get("MusicPlayer", "s_Enabled"));
        // Entry 3402 of imageCollection gives the index in images that must hold a loaded image by
        // the time the splash is shown.
        short collection = ((short[]) get("imageCollection"))[3402];
        assertNotNull("splash image", ((Image[]) get("images"))[collection]);
        waitFor("the logo", () -> titleState() == 3);
        pressUntilMainMenu();
    }
}

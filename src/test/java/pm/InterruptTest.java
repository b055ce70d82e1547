/*
 * Makes another Form current over the game on page 1, then restores the game. While covered,
 * m_isRunning turns true and music 1 stops. The restored screen is black with a grey band, and
 * FIRE clears the flag and brings back state 1, page 1 and the music.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void anInterruptionShowsItsScreenStopsTheMusicAndAKeyResumesBoth() throws Exception {
        start();
        toMainMenu();
        waitFor("the menu music", () -> playing(1));
        choose("mainMenuIds", 354);
        waitPage(1);
        // The game's displayable is kept so that it can be made current again after the Form.
        Displayable game = display().getCurrent();
        display().setCurrent(new Form("call"));
        waitFor("the interrupted screen, silent", () -> (Boolean) get("m_isRunning") && !playing(1));
        display().setCurrent(game);
        // pixel gives RGB without alpha, so black is 0 and the band at row 120 reads 0xcccccc.
        waitFor("the black screen with its band", () -> pixel(5, 5) == 0 && pixel(5, 120) == 0xcccccc);
        press(FIRE);
        waitFor("the game again", () -> !(Boolean) get("m_isRunning"));
        assertEquals(1, state());
        assertEquals(1, page());
        waitFor("the menu music again", () -> playing(1));
    }
}

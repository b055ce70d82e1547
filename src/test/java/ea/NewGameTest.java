/*
 * Starts a new game with variant 1 and enters a name by multi-tap keys, then plays. After saving
 * and quitting it starts another new game from the menu and checks that only the sim3mset record
 * store is left.
 */
package ea;

import static ea.EaGame.*;
import static org.junit.Assert.*;
import static support.Emulator.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import game.SceneGame;
import unnamed.GameEngine;

public class NewGameTest {

    @Test
    public void lookNameThenTheGameAndANewGameErasesTheSave() throws Exception {
        start();
        toMainMenu();
        takeClock();
        key(FIRE);
        key(LEFT);
        assertEquals(1, GameEngine.getInstance().getVariant());
        key(FIRE);
        key('2');
        key('2');
        // The two presses of '2' fall in one tap window and give B. Waiting for tapPending to
        // clear keeps the next '2' from cycling the same letter.
        until("the letter kept", () -> !(Boolean) field(scene(), "tapPending"));
        for (char c : "23456789".toCharArray()) {
            key(c);
        }
        // After the B, each key from 2 to 9 pressed once adds its first letter, which gives
        // ADGJMPT.
        assertEquals("BADGJMPT", GameEngine.getInstance().getNameField().toString());
        key(CLEAR);
        assertEquals("BADGJMP", GameEngine.getInstance().getNameField().toString());
        key(FIRE);
        until("play", () -> scene() instanceof SceneGame && state() == 1);

        saveAndQuit();
        assertEquals(20, ((short[]) field(scene(), "commands"))[5]);
        key(FIRE);
        assertEquals(13, state());
        key(SOFT_LEFT);
        assertEquals(10, state());
        assertEquals(Arrays.asList("sim3mset"), Arrays.asList(RecordStore.listRecordStores()));
    }
}

package ea;

import static org.junit.Assert.*;
import static support.Emulator.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import game.SceneGame;
import unnamed.GameEngine;

/** The second game in the emulator: start, the way to the main menu, and what its scene keeps. */
final class EaGame {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8;

    private EaGame() {
    }

    static void start() throws Exception {
        support.Emulator.start("com.ea.sdk.SDKMIDlet", "devices/ea128.xml", "src/main/jad/ea.jad");
    }

    static Object scene() throws Exception {
        return field(GameEngine.getInstance(), "currentScene");
    }

    static int state() throws Exception {
        return scene() == null ? -1 : (Integer) field(scene(), "state");
    }

    /** The open submenu of the scene: -1 none, 0 options, 1 help, 2 about, 3 languages. */
    static int mode() throws Exception {
        return (Integer) field(scene(), "mode");
    }

    static void waitState(int state) throws Exception {
        waitFor("state " + state, 10000, () -> state() == state);
    }

    /** From the first-run language list: choose the language, answer the sound prompt, skip the title. */
    static void toMainMenu() throws Exception {
        waitState(4);
        press(FIRE);
        waitState(5);
        press(SOFT_LEFT);
        waitFor("press a key", 10000, () -> state() == 6 && (Integer) field(scene(), "subState") == 2);
        press(FIRE);
        waitState(7);
    }

    /** Moves the main-menu selection down n items and confirms it. */
    static void choose(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Stops the MIDlet's frame loop: from here the test runs the engine's frames itself. */
    static void takeClock() throws Exception {
        Object driver = field(MIDletBridge.getCurrentMIDlet(), "driver");
        Field running = driver.getClass().getDeclaredField("running");
        running.setAccessible(true);
        running.set(driver, false);
        sleep(200);
    }

    /** Runs frames of 100 ms until the condition holds. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("never came: " + what, i < 400000);
            GameEngine.getInstance().update(100);
        }
    }

    /** Presses and releases a key with the clock taken: a frame runs once each has reached the engine. */
    static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        frameOnceQueued();
        display.keyReleased(code);
        frameOnceQueued();
    }

    private static void frameOnceQueued() throws Exception {
        for (int i = 0; (Integer) field(GameEngine.getInstance(), "queueSize") == 0; i++) {
            assertTrue("key lost", i < 2000);
            sleep(1);
        }
        GameEngine.getInstance().update(0);
    }

    /** From the first run to play: main menu, New Game, the first look, name "A". */
    static void newGame() throws Exception {
        start();
        toMainMenu();
        newGameFromMenu();
    }

    /** From the main menu, New Game on focus: the first look, name "A", into play. */
    static void newGameFromMenu() throws Exception {
        takeClock();
        key(FIRE);
        key(FIRE);
        key('2');
        key(FIRE);
        until("play", () -> scene() instanceof SceneGame && state() == 1);
    }

    /** The text on show (message, page). */
    static String text() throws Exception {
        return field(GameEngine.getInstance(), "layoutText").toString();
    }

    /** Runs until the game shows a message, closes it and gives its id (the text up to a '.'). */
    static String message() throws Exception {
        until("a message", () -> state() == 4);
        String text = text().split("\\.")[0];
        until("the message open", () -> (Integer) field(scene(), "stateTicks") >= 512);
        key(FIRE);
        return text;
    }

    static int get(String name) throws Exception {
        return (Integer) field(scene(), name);
    }

    static int type() throws Exception {
        return ((int[]) field(scene(), "objectSlots"))[4 * (Integer) field(SceneGame.class, "currentSlot")];
    }

    /** Moves the cursor right (round the room) onto an object of this type. */
    /** Pause menu: save & quit (the eighth item), confirmed; back at the main menu. */
    static void saveAndQuit() throws Exception {
        key(SOFT_RIGHT);
        for (int i = 0; i < 7; i++) {
            key(DOWN);
        }
        key(FIRE);
        key(SOFT_LEFT);
        until("the main menu", () -> state() == 7);
    }

    static void to(int type) throws Exception {
        for (int i = 0; type() != type; i++) {
            assertTrue("no object " + type, i < 8);
            key(RIGHT);
        }
    }

    /** Goes through the doors into the room. */
    static void goTo(int room) throws Exception {
        while (get("roomIndex") != room) {
            to(get("roomIndex") < room ? 16 : 18);
            key(FIRE);
        }
    }

    /** Walks to the object (characters in their rooms, the others in room 1) and takes its first action. */
    static void use(int type) throws Exception {
        goTo(type > 20 ? ((byte[]) field(SceneGame.class, "simLocations"))[type - 21] : 1);
        to(type);
        key(FIRE);
        key(FIRE);
    }

    /** Runs through the five tutorial messages and gives their texts. */
    static String tutorial() throws Exception {
        String texts = message();
        for (int i = 0; i < 4; i++) {
            texts += " " + message();
        }
        return texts;
    }

    /** Uses each object in turn, closing the quest page that each step opens. */
    static void quest(int... types) throws Exception {
        for (int type : types) {
            use(type);
            key(FIRE);
        }
    }
}

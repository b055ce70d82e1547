package ea;

import static support.Emulator.*;

import unnamed.GameEngine;

/** The second game in the emulator: start, the way to the main menu, and what its scene keeps. */
final class EaGame {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, CLEAR = -8;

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
}

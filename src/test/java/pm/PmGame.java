package pm;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import support.Emulator;

/**
 * The main game in the emulator. It runs in MicroEmulator's own MIDlet class loader, which serves
 * the game's resources, so its statics are read by reflection through that loader.
 */
final class PmGame {

    static final int FIRE = -5, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The class loader of the running game. */
    private static ClassLoader game;

    private PmGame() {
    }

    static void start() {
        Headless.main(new String[] { "--device", "devices/main320.xml", "--rms", "memory", "--appclasspath",
                "target/classes", "dk.PMMIDlet", "--propertiesjad", "src/main/jad/main.jad" });
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game again in the same emulator, which keeps its record stores. */
    static void restart() {
        Emulator.restart();
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * True once the game's MIDlet has been destroyed and the emulator's launcher has taken over
     * (between the two there is briefly no current MIDlet).
     */
    static boolean ended() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && !midlet.getClass().getName().equals("dk.PMMIDlet");
    }

    static Class<?> type(String name) throws Exception {
        return game.loadClass("unnamed." + name);
    }

    static Object get(String field) throws Exception {
        return get("Device", field);
    }

    static Object get(String type, String field) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int state() throws Exception {
        return (Integer) get("m_iGameState");
    }

    static int titleState() throws Exception {
        return (Integer) get("titleState");
    }

    /** The page of the main menu state: 0 main, 1 settings, 3 help, 4 about, 6 help text. */
    static int page() throws Exception {
        return (Integer) get("iconIndex");
    }

    /** Waits for the main menu state on the page, with its transition over (keys count again). */
    static void waitPage(int page) throws Exception {
        waitFor("menu page " + page, () -> state() == 1 && page() == page && (Boolean) get("m_keyIsDetected"));
    }

    /** Waits for the state, with its transition over (keys count again). */
    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> state() == state && (Boolean) get("m_keyIsDetected"));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        Emulator.waitFor(what, 15000, condition);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        Emulator.sleep(120);
        display().keyReleased(keyCode);
        Emulator.sleep(120);
    }

    /** First start: the language menu, sound on, then a key on the logo. */
    static void toMainMenu() throws Exception {
        waitFor("the language menu", () -> state() == 7 && titleState() == 0);
        press(FIRE);
        waitFor("the sound question", () -> titleState() == 1);
        press(SOFT_LEFT);
        pressUntilMainMenu();
    }

    static void pressUntilMainMenu() throws Exception {
        waitFor("the logo", () -> titleState() == 3);
        waitFor("the main menu", () -> {
            press(FIRE);
            return state() == 1;
        });
    }

    /** From the main menu: Exit, confirmed, until the game's run loop has ended. */
    static void exitFromMainMenu() throws Exception {
        choose("mainMenuIds", 577);
        press(SOFT_LEFT);
        waitFor("the run loop to end", () -> ended());
    }

    /** Moves the focus of the list held in the given field onto the text id, and chooses it. */
    static void choose(String list, int textId) throws Exception {
        waitFor("item " + textId, () -> {
            short[] items = (short[]) get(list);
            int focus = (Integer) get("focusIndex");
            if (focus >= 0 && items[focus] == textId) {
                return true;
            }
            press(DOWN);
            return false;
        });
        press(FIRE);
    }

    /** The MMAPI player of a sound key (MusicPlayer's SoundPlayer), or null while the key never played. */
    static Player player(int key) throws Exception {
        return (Player) ((Hashtable<?, ?>) Emulator.field(get("MusicPlayer", "s_SoundPlayer"), "m_Players")).get(key);
    }

    /** True while the sound key is the one that sounds: the current player, started. */
    static boolean playing(int key) throws Exception {
        Player p = player(key);
        return p != null && p == Emulator.field(get("MusicPlayer", "s_SoundPlayer"), "m_Current")
                && p.getState() == Player.STARTED;
    }

    /** Screen pixel (RGB) at x, y. */
    static int pixel(int x, int y) {
        return Emulator.screen(320, 240)[y * 320 + x] & 0xffffff;
    }
}

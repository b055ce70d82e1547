package support;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator inside the test JVM (headless, RMS in memory, system class
 * loader, so the test can read the game's fields), presses keys and reads the screen.
 */
public final class Emulator {

    private Emulator() {
    }

    /** Starts the MIDlet on a device descriptor from the test classpath (e.g. "devices/ea128.xml"). */
    public static void start(String midlet, String device, String jad) {
        Headless.main(new String[] { "--device", device, "--rms", "memory", "--appclassloader", "system",
                midlet, "--propertiesjad", jad });
    }

    /** Starts the same MIDlet again in the same emulator, which keeps its record stores. */
    public static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(50);
        }
    }

    /** The value of a field of an object (or of a class, for a static field), found up its class chain. */
    public static Object field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The screen as ARGB pixels, width by height. */
    public static int[] screen(int width, int height) {
        Image image = Image.createImage(width, height);
        display().paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package dk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Device;
import unnamed.MusicPlayer;
import unnamed.SoundPlayer;

/** Starts the game: one Device canvas, made current, running on its own thread. */
public class PMMIDlet extends MIDlet {

    private Device device;

    protected void startApp() {
        if (device == null) {
            // the sound tables must exist before the canvas registers its sounds; vibration goes
            // through this MIDlet's display
            MusicPlayer.init(15);
            SoundPlayer.s_Display = Display.getDisplay(this);
            device = new Device();
            Display.getDisplay(this).setCurrent(device);
            device.start(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Called once when the canvas's run loop ends. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}

package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads and plays the sounds 0-3: sound n is the numbered resource n, a WAV file. 0 confirm,
 * 1 cancel, 2 music, 3 quest step. A missing sound stays silent.
 */
public final class Sound {

    private static Sound instance;

    private ResourceLoader loader;

    private boolean enabled;

    private Player[] players = new Player[4];

    public static Sound getInstance() {
        if (instance == null) {
            instance = new Sound();
        }
        return instance;
    }

    public void setScreen(ResourceLoader screen) {
        loader = screen;
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void load(int soundId) {
        InputStream in = null;
        try {
            in = loader.openResource(soundId);
            if (in != null) {
                players[soundId] = Manager.createPlayer(in, "audio/x-wav");
                players[soundId].realize();
            }
        } catch (Exception e) {
            if (players[soundId] != null) {
                players[soundId].close();
            }
            players[soundId] = null;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception x) {
                }
            }
        }
    }

    /**
     * Plays sound soundId if sounds are on.
     */
    public void playSound(int soundId) {
        if (enabled) {
            start(soundId);
        }
    }

    /**
     * Plays the music, sound 2; the caller checks that music is on.
     */
    public void play() {
        start(2);
    }

    private void start(int soundId) {
        try {
            if (players[soundId] != null) {
                players[soundId].setMediaTime(0);
                players[soundId].start();
            }
        } catch (Exception e) {
        }
    }
}

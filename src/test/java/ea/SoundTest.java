/*
 * Replaces the four sound players with proxies that record the index of each start. It checks that
 * the confirm sound 0 plays on reaching the menu. The options must silence sounds when sound is
 * off and bring back music 2 and confirm 0 when they are turned on. A quest step in play must play
 * sound 3.
 */
package ea;

import static ea.EaGame.*;
import static org.junit.Assert.*;
import static support.Emulator.*;

import java.io.BufferedInputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import unnamed.Sound;

public class SoundTest {

    @Test
    public void confirmMusicAndQuestStepPlayAndTheSoundSettingTurnsThemOff() throws Exception {
        start();
        waitState(4);
        // A copy-on-write list lets the game's threads add starts while the test reads and clears
        // it.
        List<Integer> played = new CopyOnWriteArrayList<>();
        Player[] players = (Player[]) field(Sound.getInstance(), "players");
        for (int n = 0; n < 4; n++) {
            // each sound ships as a WAV; the emulator has no audio line here, so its players are
            // replaced by ones that record their starts
            AudioSystem.getAudioInputStream(new BufferedInputStream(getClass().getResourceAsStream("/res/" + n)));
            // The loop variable is copied into an effectively final local so that the lambda can
            // capture it.
            int sound = n;
            players[n] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("start")) {
                            played.add(sound);
                        }
                        // Methods returning long or int get 0 and all others get null. A null
                        // returned for a primitive type would throw a NullPointerException from
                        // the proxy.
                        return method.getReturnType() == long.class ? 0L : method.getReturnType() == int.class ? 0 : null;
                    });
        }
        toMainMenu();
        assertEquals("confirm", 0, (int) played.get(played.size() - 1));

        choose(2);
        // Clearing here means only the starts caused by the toggles below are counted.
        played.clear();
        press(FIRE);
        press(DOWN);
        assertEquals("sound off", List.of(), played);
        press(FIRE);
        press(FIRE);
        assertEquals("music on again", List.of(2), played);
        press(UP);
        press(FIRE);
        assertEquals("sound on", List.of(2, 0), played);

        press(CLEAR);
        press(UP);
        press(UP);
        newGameFromMenu();
        tutorial();
        key(FIRE);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        use(22);
        key(FIRE);
        // Clearing just before use(12) makes the last recorded start belong to that use.
        played.clear();
        use(12);
        assertEquals("the quest step", 3, (int) played.get(played.size() - 1));
    }
}

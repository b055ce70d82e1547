/*
 * Checks that sound key 1 plays looped on the main menu, stops with item 175 and restarts with
 * item 176, and that items 188 and 187 set whether vibration reaches the emulator's device.
 */
package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import org.junit.Test;

import support.Emulator;

public class MusicTest {

    @Test
    public void theMenuMusicLoopsAndFollowsTheSoundSettingAndVibrationFollowsItsSetting() throws Exception {
        start();
        toMainMenu();
        waitFor("the menu music", () -> playing(1));
        // An MMAPI loop count of -1 means the player repeats without end.
        assertEquals("loops", -1, Emulator.field(player(1), "iLoopCount"));

        choose("mainMenuIds", 354);
        waitPage(1);
        choose("optionItems", 175);
        assertFalse("stopped", playing(1));
        press(SOFT_RIGHT);
        waitPage(0);
        choose("mainMenuIds", 354);
        waitPage(1);
        // Leaving settings and coming back must not restart the music while it is switched off.
        assertFalse("still stopped", playing(1));
        choose("optionItems", 176);
        waitFor("the menu music again", () -> playing(1));

        // Display.vibrate goes to the emulator's device: record its calls
        Device device = DeviceFactory.getDevice();
        List<Object> vibrations = new ArrayList<>();
        // Each call is forwarded to the device that was current before, so the emulator behaves as
        // usual; the first argument of every vibrate call is kept.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(device, args);
                }));
        choose("optionItems", 188);
        assertEquals("vibration off: none", 0, vibrations.size());
        choose("optionItems", 187);
        // Item 187 must vibrate exactly once, for 200 ms.
        assertEquals("vibration on: 200 ms", List.of(200), vibrations);
    }
}

package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PlayTest {

    /**
     * Enters play as the name entry's OK does after the first option (map 4), ends the intro, and
     * lets state 0 run: the first map is loaded with its party and camera, and no phase throws.
     */
    @Test
    public void newGameLoadsTheFirstMapAndRunsPlay() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            start();
            toMainMenu();
            call("setMode", 4);
            call("queueAction", 0, 0, 0, 0);
            call("setGameMode", 1);
            call("enterScreen", 0, -1, -1);
            waitFor("the intro", () -> state() == 15);
            press(SOFT_RIGHT);
            waitFor("play", () -> state() == 0);
            int frame = (Integer) get("chunkFrame");
            waitFor("frames of play", () -> state() == 0 && (Integer) get("chunkFrame") > frame + 20);
        } finally {
            System.setOut(console);
            console.print(printed);
        }
        assertEquals((byte) 24, get("mapColumns"));
        assertEquals((byte) 40, get("mapRows"));
        Object[] units = (Object[]) get("units");
        int[] xs = (int[]) get("posX"), ys = (int[]) get("posY");
        int objects = (Integer) get("objectCount");
        assertNotNull(units[0]);
        assertEquals(7, (byte) get("playerCount"));
        for (int unit = 0; unit < units.length; unit++) {
            if (units[unit] != null) {
                assertTrue("unit " + unit + " on the walk layer", xs[objects + unit] >= 0 && xs[objects + unit] < 24 << 16
                        && ys[objects + unit] >= 0 && ys[objects + unit] < 24 << 16);
            }
        }
        int x = (Integer) get("cameraX2"), y = (Integer) get("cameraY3");
        assertTrue("camera on the map", x > 0 && x <= (Integer) get("cameraX3") && y > 0 && y <= (Integer) get("cameraY4"));
        assertFalse(printed.toString().contains("it's execute"));
    }
}

package pm;

import static org.junit.Assert.*;
import static pm.PmGame.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BootLoaderTest {

    @Test
    public void theLoaderRunsAllItsStepsAndShowsItsProgress() throws Exception {
        start();
        // steps 0 to 3 draw the bar frame and fill 40 pixels per finished step
        Set<Integer> widths = new HashSet<Integer>();
        long end = System.currentTimeMillis() + 15000;
        while (state() != 7 && System.currentTimeMillis() < end) {
            int[] screen = support.Emulator.screen(320, 240);
            if ((screen[105 * 320 + 78] & 0xffffff) == 13548469) {
                int x = 80;
                while (x < 240 && (screen[120 * 320 + x] & 0xffffff) == 0) {
                    x++;
                }
                widths.add(x - 80);
            }
        }
        assertTrue("bar widths seen: " + widths, widths.size() >= 2);
        // the title takes over at step 5 and the sound answer lets the loader finish
        assertEquals(5, get("dialogX"));
        press(FIRE);
        waitFor("the sound question", () -> titleState() == 1);
        press(SOFT_LEFT);
        waitFor("the last step", () -> (Integer) get("dialogX") == 11);
        assertEquals(104, ((Object[]) get("frames")).length);
        assertEquals(65532, ((int[]) get("sinTable"))[90]);
    }
}

/*
 * Game canvas holding static state shared across the game, with a helper that unloads every image
 * id in a table and pause, resume, stop and input-reset hooks with empty bodies.
 */
package unnamed;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int tickCount = 0;
    public static byte[] keyBuffer = new byte[16];
    public static boolean[] enabledFlags;
    public static Sprite[] sprites;
    public static short[] paletteA;
    public static short[] paletteB2;
    public static short[][] animations;

    /**
     * Rows may differ in length; empty rows are skipped, and a null table or row throws
     * NullPointerException.
     */
    private static void processAll(int[][] ids) {
        for (int row = 0; row < ids.length; row++) {
            for (int col = 0; col < ids[row].length; col++)
                unloadImage(ids[row][col]);
        }
    }

    public static void resetInput2() {
    }

    public static void pauseGame() {
    }

    public static void resumeGame() {
    }

    public static void stopGame() {
    }
}

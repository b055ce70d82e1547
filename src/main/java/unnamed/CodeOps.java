package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sprites, palette and sprite banks.
 * <p>
 * The palette is /res/palette.txt: one colour per line, in hex (RRGGBB), line n is entry n.
 * The frame table is /res/sprites.txt: one line per frame, "sprite w h ox oy delay x0 y0 x1 y1":
 * the frame size, the offset of its top-left corner from the origin it is drawn at, its time in
 * ms, and reference points 0 (focus) and 1 (where the avatar stands). Frames of a sprite follow
 * in order; lines starting with '#' are comments. A sprite not in the table has one empty frame.
 * The sprite images are blank placeholders, so drawing a frame leaves the screen as it is.
 * </p>
 */
public final class CodeOps {

    private static int[] palette = new int[0];

    private static int[][][] frames = new int[256][][];

    private static final int[] NO_FRAME = { 0, 0, 0, 0, 100, 0, 0, 0, 0 };

    private static int bank;

    private static int[] loadedBanks = new int[4];

    /**
     * Loads the palette.
     */
    public static void initGraphics(ResourceLoader screen) {
        String[] lines = readLines("/res/palette.txt");
        palette = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            palette[i] = Integer.parseInt(lines[i].trim(), 16);
        }
    }

    /**
     * Loads the frame table.
     */
    public static void loadTables(ResourceLoader screen) {
        String[] lines = readLines("/res/sprites.txt");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] fields = new int[10];
            int fieldCount = 0;
            int start = 0;
            for (int j = 0; j <= line.length() && fieldCount < 10; j++) {
                if (j == line.length() || line.charAt(j) == ' ') {
                    if (j > start) {
                        fields[fieldCount++] = Integer.parseInt(line.substring(start, j));
                    }
                    start = j + 1;
                }
            }
            int[][] old = frames[fields[0]];
            int count = old == null ? 0 : old.length;
            int[][] grown = new int[count + 1][];
            if (old != null) {
                System.arraycopy(old, 0, grown, 0, count);
            }
            grown[count] = new int[9];
            System.arraycopy(fields, 1, grown[count], 0, 9);
            frames[fields[0]] = grown;
        }
    }

    /**
     * Loads the common sprites; they are blank placeholders, so there is nothing to read.
     */
    public static void loadCommon(ResourceLoader screen) {
    }

    /**
     * Marks a sprite bank as loaded in the current bank slot; true when done.
     */
    public static boolean loadImage(ResourceLoader screen, int bankId, Object ref, int flags) {
        loadedBanks[bank] |= 1 << bankId;
        return true;
    }

    public static void setBank(int slot) {
        bank = slot;
    }

    public static void unloadImage(int bankId) {
        loadedBanks[bank] &= ~(1 << bankId);
    }

    /**
     * Sets the colour of a palette entry.
     */
    public static void setColor(CodeWriter g, int index) {
        g.setColor(index < palette.length ? palette[index] : 0);
    }

    /**
     * Draws a frame with its origin at (x, y); the images are blank placeholders.
     */
    public static void drawSprite(CodeWriter g, int sprite, int frame, int x, int y) {
    }

    public static int spriteWidth(int sprite, int frame) {
        return frame(sprite, frame)[0];
    }

    public static int spriteHeight(int sprite, int frame) {
        return frame(sprite, frame)[1];
    }

    public static int frameOffsetY(int sprite, int frame) {
        return frame(sprite, frame)[3];
    }

    public static int frameDelay(int sprite, int frame) {
        return frame(sprite, frame)[4];
    }

    public static int frameCount(int sprite) {
        return sprite >= 0 && sprite < frames.length && frames[sprite] != null ? frames[sprite].length : 1;
    }

    /**
     * Puts reference point 0 or 1 of a frame into out[0], out[1].
     */
    public static void getSpriteOffset(int[] out, int sprite, int frame, int point) {
        int[] frameData = frame(sprite, frame);
        out[0] = frameData[5 + 2 * point];
        out[1] = frameData[6 + 2 * point];
    }

    private static int[] frame(int sprite, int frame) {
        if (sprite < 0 || sprite >= frames.length || frames[sprite] == null
                || frame < 0 || frame >= frames[sprite].length) {
            return NO_FRAME;
        }
        return frames[sprite][frame];
    }

    /**
     * Reads a UTF-8 text resource as lines; none when it is missing.
     */
    static String[] readLines(String path) {
        try {
            InputStream in = CodeOps.class.getResourceAsStream(path);
            if (in == null) {
                return new String[0];
            }
            byte[] buf = new byte[1024];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int bytesRead = in.read(buf); bytesRead > 0; bytesRead = in.read(buf)) {
                out.write(buf, 0, bytesRead);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            java.util.Vector lines = new java.util.Vector();
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    String line = text.substring(start, i);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    if (i < text.length() || line.length() > 0) {
                        lines.addElement(line);
                    }
                    start = i + 1;
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (IOException e) {
            return new String[0];
        }
    }
}

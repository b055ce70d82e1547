package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Languages, texts and the font.
 * <p>
 * /hdr is a text file with one line per language: the name of its folder (e.g. "en"). The
 * folder holds the two text packs 1.txt and 2.txt, UTF-8 lines "id=text"; '|' in a text is a
 * line break and "%U" is the place {@link Layout#format} fills. Ids -2 to 3 are the system
 * texts. A text missing from the packs shows its own id. The font is a MIDP system font.
 * </p>
 */
public final class ItemFactory {

    private static String[] folders = { "" };

    private static int set;

    private static Hashtable texts = new Hashtable();

    private static Font font = Font.getDefaultFont();

    private static Graphics graphics;

    /**
     * Reads the language list from /hdr; returns the number of languages.
     */
    static int readHeader(byte[] data) {
        if (data != null) {
            String[] lines = split(new String(data), '\n');
            int count = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].trim().length() > 0) {
                    lines[count++] = lines[i].trim();
                }
            }
            if (count > 0) {
                folders = new String[count];
                System.arraycopy(lines, 0, folders, 0, count);
            }
        }
        return folders.length;
    }

    /**
     * Gives the set of a stored language, or -1 when none is stored.
     */
    static int resolveSet(int stored) {
        return stored >= 0 && stored < folders.length ? stored : -1;
    }

    static String folderName(int lang) {
        return folders[lang] + "/";
    }

    static String currentFolder() {
        return folderName(set);
    }

    static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * Gives the font; the glyph sheet and its map are not needed by the system font.
     */
    static Object createFont(Image glyphs, byte[] map) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static void setFont(Object newFont) {
        font = (Font) newFont;
    }

    static int fontHeight() {
        return font.getHeight();
    }

    static int fontBaseline() {
        return font.getBaselinePosition();
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    static void beginPaint(CodeWriter g) {
        graphics = g.graphics;
    }

    static void drawString(Layout text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(text.toString(), x, y, anchor(anchor));
    }

    /**
     * Makes an anchor valid for Graphics.drawString: top and left unless given.
     */
    private static int anchor(int anchorBits) {
        if ((anchorBits & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchorBits |= Graphics.LEFT;
        }
        if ((anchorBits & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
            anchorBits |= Graphics.TOP;
        }
        return anchorBits & ~Graphics.VCENTER;
    }

    static int stringWidth(Layout text) {
        return text == null ? 0 : font.stringWidth(text.toString());
    }

    static int spanWidth(Layout text, int start, int len) {
        return font.substringWidth(text.toString(), start, len);
    }

    static void selectSet(int lang) {
        set = lang;
        texts.clear();
    }

    /**
     * Reads text pack packId of the selected language.
     */
    static void loadSet(int packId) {
        String[] lines = CodeOps.readLines("/" + currentFolder() + packId + ".txt");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                texts.put(Integer.valueOf(lines[i].substring(0, eq).trim()), lines[i].substring(eq + 1));
            }
        }
    }

    /**
     * Shows the texts in another language while the list is browsed.
     */
    static void previewLevel(int lang) {
        selectSet(lang);
        loadSet(1);
        loadSet(2);
    }

    static Layout getSystemText(String folder, int id, Layout out) {
        return getText(id, out);
    }

    static Layout getText(int id, Layout out) {
        out.setLength(0);
        Object text = texts.get(Integer.valueOf(id));
        return out.appendString(text != null ? (String) text : String.valueOf(id));
    }

    /**
     * Gives the name of a language for the language list: its folder name.
     */
    static Layout createLabel(int lang, int style, Layout out) {
        return new Layout().appendString(folders[lang]);
    }

    static void setStage(int stage) {
    }

    static void start() {
    }

    /**
     * Breaks the text into lines of at most width pixels at spaces and at '|'. lines[0] is the
     * line count and lines[k] the start of line k; at most max lines.
     */
    static void wrapText(Layout text, short[] lines, int width, short max) {
        String s = text.toString();
        int lineCount = 0;
        int start = 0;
        while (start <= s.length() && lineCount < max) {
            lines[++lineCount] = (short) start;
            int end = start;
            int lastSpace = -1;
            while (end < s.length() && s.charAt(end) != '|') {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                if (font.substringWidth(s, start, end + 1 - start) > width && end > start) {
                    break;
                }
                end++;
            }
            if (end < s.length() && s.charAt(end) != '|' && lastSpace > start) {
                end = lastSpace;
            }
            start = end < s.length() && (s.charAt(end) == '|' || s.charAt(end) == ' ') ? end + 1 : end;
            if (end == s.length()) {
                break;
            }
        }
        lines[0] = (short) lineCount;
    }

    /**
     * Draws count lines from line first (1-based), one line height apart.
     */
    static void drawLines(Layout text, short[] lines, int first, int count, int x, int y, int anchor) {
        String s = text.toString();
        graphics.setFont(font);
        for (int k = first; k < first + count && k <= lines[0]; k++) {
            int end = k < lines[0] ? lines[k + 1] : s.length();
            if (end > lines[k] && (s.charAt(end - 1) == '|' || s.charAt(end - 1) == ' ')) {
                end--;
            }
            graphics.drawString(s.substring(lines[k], end), x, y + (k - first) * font.getHeight(), anchor(anchor));
        }
    }

    private static String[] split(String s, char separator) {
        java.util.Vector parts = new java.util.Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                parts.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

/*
 * Forwards each drawing call unchanged to one MIDP Graphics held in a public field, so code that
 * needs the raw Graphics, such as the text drawing, can take it directly.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing surface handed to the scenes: a thin wrapper around a Graphics.
 */
public final class CodeWriter {

    /**
     * Public so that ItemFactory.beginPaint can take the raw Graphics and draw text with its own
     * font.
     */
    public Graphics graphics;

    public CodeWriter(Graphics g) {
        graphics = g;
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        // A null image draws nothing here instead of reaching Graphics.drawImage, which throws
        // NullPointerException on null.
        if (img != null) {
            graphics.drawImage(img, x, y, anchor);
        }
    }
}

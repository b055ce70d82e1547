package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the numbered resources: resource n is the file /res/n.
 */
public final class ResourceLoader {

    /**
     * Opens resource n; null when it is missing.
     */
    public InputStream openResource(int n) {
        return getClass().getResourceAsStream("/res/" + n);
    }

    /**
     * Loads resource n as an image; null when it is missing or unreadable.
     */
    public static Image loadImage(int n) {
        InputStream in = null;
        try {
            in = ResourceLoader.class.getResourceAsStream("/res/" + n);
            return Image.createImage(in);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

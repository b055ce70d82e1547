package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the numbered resources: resource n is the file /res/n.
 */
public final class ResourceLoader {

    /**
     * Opens resource resourceId; null when it is missing.
     */
    public InputStream openResource(int resourceId) {
        return getClass().getResourceAsStream("/res/" + resourceId);
    }

    /**
     * Loads resource resourceId as an image; null when it is missing or unreadable.
     */
    public static Image loadImage(int resourceId) {
        InputStream in = null;
        try {
            in = ResourceLoader.class.getResourceAsStream("/res/" + resourceId);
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

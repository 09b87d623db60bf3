import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game's view of the phone: screen size, resources by numeric id, texts and the drawing
 * context. Each resource is one file in the jar named by its id.
 */
public final class Display {
    private static int width = 176;
    private static int height = 220;
    private static final Renderer renderer = new Renderer();
    private static Hashtable texts = new Hashtable();
    private static int soundLevel = 3;

    /** Set by the canvas before any game class reads the size. */
    static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static Renderer getRenderer() {
        return renderer;
    }

    static Font getFont() {
        return Font.getDefaultFont();
    }

    /** The bytes of a resource, or null when the jar has none of that id. */
    public static byte[] openBytes(int id) {
        InputStream in = Display.class.getResourceAsStream("/" + id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static StateStream openStream(int id) {
        byte[] bytes = openBytes(id);
        return StateStream.forReading(bytes, 0, bytes.length);
    }

    /** An image resource (PNG), or null when there is none. */
    public static Image getImage(int id) {
        byte[] bytes = openBytes(id);
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    /**
     * Ids below 65536 are entries of the current language's text table, "" when it has none.
     * Higher ids are resources read as UTF-8 text, null when absent.
     */
    public static String getString(int id) {
        if (id < 65536) {
            String text = (String) texts.get(new Integer(id));
            return text == null ? "" : text;
        }
        byte[] bytes = openBytes(id);
        return bytes == null ? null : utf8(bytes);
    }

    static String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return new String(bytes);
        }
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }
}

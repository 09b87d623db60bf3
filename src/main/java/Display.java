import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's view of the phone: screen, keys and soft keys, texts, resources by numeric id,
 * sound, saved records and the MIDlet's properties. Each resource is one file in the jar named by
 * its id. Texts come from one plain file per language, lang.CODE.txt, of "id=text" lines; the
 * languages are listed in languages.txt as "code name" lines.
 */
public final class Display {
    /** Soft-key labels are the texts of this id plus the command. */
    private static final int SOFT_KEY_TEXTS = 300;
    /** Level data resources are this id plus the level's index. */
    private static final int LEVELS = 1179648;
    /** The commands that go on the right soft key; the others go on the left one. */
    private static final String RIGHT_COMMANDS = "5,6,7,9,13";

    /**
     * This size is used until setCanvas supplies the real one.
     */
    private static int width = 176;
    private static int height = 220;
    private static Canvas canvas;
    private static final Renderer renderer = new Renderer();
    static Hashtable texts = new Hashtable();
    private static String[][] languages;
    private static int languageIndex = -1;
    /**
     * Index 0 is the left soft key and 1 the right; -1 means that side has no command.
     */
    private static final int[] softKeys = { -1, -1 };
    private static final int[] softKeyLevels = new int[2];
    private static final String[] softKeyLabels = new String[2];
    static Font2 softKeyFont;
    private static final Vector events = new Vector();
    private static PageView popup;
    /**
     * Mode 0 means sound is off, and playSound then does nothing.
     */
    private static int soundMode = 3;
    private static int soundLevel = 3;
    private static Player player;
    private static InfoPanel infoPanel;

    /** The canvas the game draws on; its size is known before any game class reads it. */
    static void setCanvas(Canvas c) {
        canvas = c;
        width = c.getWidth();
        height = c.getHeight();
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

    // ---------------------------------------------------------------- resources

    /** The bytes of a resource, or null when the jar has none of that name. */
    static byte[] readFile(String name) {
        // The leading slash makes the name absolute, so it is looked up at the root of the jar.
        InputStream in = Display.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Stops at the end of the stream, when read returns -1.
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] openBytes(int id) {
        return readFile(String.valueOf(id));
    }

    public static StateStream openStream(int id) {
        byte[] bytes = openBytes(id);
        // The resource must exist: for a missing one bytes is null and bytes.length throws.
        return StateStream.forReading(bytes, 0, bytes.length);
    }

    /** An image resource (PNG), or null when there is none. */
    public static Image getImage(int id) {
        byte[] bytes = openBytes(id);
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    public static byte[] loadLevelData(int levelIndex) {
        // For example, level 2 is the resource named 1179650.
        return openBytes(LEVELS + levelIndex);
    }

    public static void placeImage(int layer, int x, Image image, int mode) {
        renderer.place(layer, x, image, mode);
    }

    /** Selects the screen whose decorations are placed next; the old ones go. */
    public static void setScreen(int screenId) {
        renderer.clearPlaced();
    }

    /** Resources are read anew each time, so there is nothing to drop. */
    public static void clearCache() {
    }

    // ---------------------------------------------------------------- texts

    /**
     * Ids below 65536 are entries of the current language's text table, "" when it has none.
     * Higher ids are resources read as UTF-8 text, null when absent.
     */
    public static String getString(int id) {
        // The text table's keys are Integer objects, so the id is boxed for the lookup.
        if (id < 65536) {
            String text = (String) texts.get(new Integer(id));
            return text == null ? "" : text;
        }
        byte[] bytes = openBytes(id);
        return bytes == null ? null : utf8(bytes);
    }

    static String utf8(byte[] bytes) {
        try {
            // An unsupported encoding is thrown as UnsupportedEncodingException, which is an
            // IOException; the phone's default encoding is used instead.
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return new String(bytes);
        }
    }

    /** Puts args[0], args[1]... in place of %1, %2... A null pattern gives null. */
    public static String format(String pattern, String[] args) {
        // The card screen formats its detail line also when it has none.
        if (pattern == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // n is the digit after this character, counted from 1, so "%1" gives 0. Only %1 to %9
            // work: "%10" gives args[0] followed by "0". For example, "%1 of %2" with {"3", "5"}
            // gives "3 of 5". A % with no matching digit is copied as it is.
            int n = i + 1 < pattern.length() ? pattern.charAt(i + 1) - '1' : -1;
            if (c == '%' && args != null && n >= 0 && n < args.length) {
                out.append(args[n]);
                // Skips the digit just used.
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Each entry is the language's own name, then its code. */
    public static String[][] getLanguages() {
        // The file is read once and kept; later calls return the same array.
        if (languages == null) {
            Vector list = lines("languages.txt");
            languages = new String[list.size()][];
            for (int i = 0; i < languages.length; i++) {
                String line = (String) list.elementAt(i);
                // Every line needs a space: with none, space is -1 and substring throws. The name
                // is everything after the first space, so it may contain spaces; "en English"
                // gives {"English", "en"}.
                int space = line.indexOf(' ');
                languages[i] = new String[] { line.substring(space + 1), line.substring(0, space) };
            }
        }
        return languages;
    }

    /** The language in use, or before one is chosen the phone's own when it is listed, else 0. */
    public static int getLanguageIndex() {
        if (languageIndex >= 0) {
            return languageIndex;
        }
        String locale = System.getProperty("microedition.locale");
        // This is a prefix match, so the locale "en-US" picks the code "en", and the first listed
        // match wins. The result is not stored.
        for (int i = 0; locale != null && i < getLanguages().length; i++) {
            if (locale.startsWith(getLanguages()[i][1])) {
                return i;
            }
        }
        return 0;
    }

    /** Reads the text table of the language with that code. */
    public static void setLanguage(int slot, String code) {
        Hashtable table = new Hashtable();
        Vector list = lines("lang." + code + ".txt");
        for (int i = 0; i < list.size(); i++) {
            String line = (String) list.elementAt(i);
            int equals = line.indexOf('=');
            if (equals > 0) {
                // The id must be a number, or parseInt throws and the old table stays. The text
                // may itself contain '='. A line starting with '=' is skipped.
                table.put(new Integer(Integer.parseInt(line.substring(0, equals).trim())), line.substring(equals + 1));
            }
        }
        // The new table replaces the old one only once it is fully read. A missing file gives an
        // empty table, so every text is then "".
        texts = table;
        // If the code is listed twice the last entry wins; an unlisted code leaves languageIndex
        // as it was.
        for (int i = 0; i < getLanguages().length; i++) {
            if (languages[i][1].equals(code)) {
                languageIndex = i;
            }
        }
    }

    /** The lines of a text file, without blank lines and lines starting with #. */
    static Vector lines(String name) {
        Vector out = new Vector();
        byte[] bytes = readFile(name);
        String text = bytes == null ? "" : utf8(bytes);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Handles files with \r\n line ends.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && line.charAt(0) != '#') {
                out.addElement(line);
            }
            start = end + 1;
        }
        return out;
    }

    // ---------------------------------------------------------------- keys and soft keys

    /**
     * The keypad code of a key: 48 to 57 for the digits, and for the joystick 50 up, 56 down, 52
     * left, 54 right and 53 fire.
     */
    public static int getGameAction(int key) {
        if (key >= 48 && key <= 57) {
            return key;
        }
        int action = 0;
        // getGameAction throws IllegalArgumentException for a code that is no key. That case, and
        // a missing canvas, both give 0, meaning no action.
        try {
            action = canvas == null ? 0 : canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP: return 50;
            case Canvas.DOWN: return 56;
            case Canvas.LEFT: return 52;
            case Canvas.RIGHT: return 54;
            case Canvas.FIRE: return 53;
            default: return 0;
        }
    }

    public static void clearSoftKeys() {
        softKeys[0] = softKeys[1] = -1;
        softKeyLabels[0] = softKeyLabels[1] = null;
    }

    /** Puts the command on its soft key; its label is its text. */
    public static void setSoftKey(int command, int level) {
        // The commas on both sides prevent partial matches: command 1 searches for ",1," and so
        // does not match 13. Command 3 is not in the list and goes left.
        int side = ("," + RIGHT_COMMANDS + ",").indexOf("," + command + ",") >= 0 ? 1 : 0;
        softKeys[side] = command;
        softKeyLevels[side] = level;
        // Any label set earlier is dropped, so setSoftKeyLabel must be called after setSoftKey.
        softKeyLabels[side] = null;
    }

    public static void setSoftKeyLabel(int command, String label) {
        // Only a command currently on a soft key takes the label.
        for (int side = 0; side < 2; side++) {
            if (softKeys[side] == command) {
                softKeyLabels[side] = label;
            }
        }
    }

    /** The level a shown soft-key command was set with, -1 for a command not shown. */
    public static int getLevel(int command) {
        for (int side = 0; side < 2; side++) {
            if (softKeys[side] == command) {
                return softKeyLevels[side];
            }
        }
        return -1;
    }

    public static void setHeaderLabel(Font2 font) {
        softKeyFont = font;
    }

    public static int getSoftKeyHeight() {
        // Without a font this is 0, so no band is reserved.
        return softKeyFont == null ? 0 : softKeyFont.getHeight() + 2;
    }

    /**
     * Queues a key event: type 0 pressed, 1 released. The soft keys' raw codes -6 and -7 become
     * a type 3 event carrying their command.
     */
    static void postKey(int key, int type) {
        // -6 is the left soft key and -7 the right. Releases, and soft keys with no command, are
        // dropped.
        if (key == -6 || key == -7) {
            int command = softKeys[key == -6 ? 0 : 1];
            if (type != 0 || command == -1) {
                return;
            }
            key = command;
            type = 3;
        }
        // While a popup shows, no event is queued; a press or a soft key closes it. The later
        // release of that key finds no popup and is queued as usual.
        if (popup != null) {
            if (type == 0 || type == 3) {
                popup = null;
            }
            return;
        }
        events.addElement(new int[] { key, type });
    }

    /** The oldest queued event as key and type, or null. */
    static int[] nextEvent() {
        if (events.isEmpty()) {
            return null;
        }
        // Events come out first in, first out.
        int[] event = (int[]) events.elementAt(0);
        events.removeElementAt(0);
        return event;
    }

    /** Draws the soft keys' labels along the bottom of the screen, and a popup over all. */
    static void paintChrome(Graphics g, boolean softKeysShown) {
        // The clip is set to the full screen so the labels are drawn whatever clip the game left
        // behind.
        g.setClip(0, 0, width, height);
        if (softKeysShown && softKeyFont != null) {
            for (int side = 0; side < 2; side++) {
                if (softKeys[side] != -1) {
                    String label = softKeyLabels[side] != null ? softKeyLabels[side]
                            : getString(SOFT_KEY_TEXTS + softKeys[side]);
                    // Left labels sit 2 pixels in from the left edge and right ones 2 in from the
                    // right, one pixel below the top of the soft-key band.
                    softKeyFont.drawString(g, label, side == 0 ? 2 : width - 2, height - getSoftKeyHeight() + 1,
                            Graphics.TOP | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
                }
            }
        }
        String caption = renderer.getCaption();
        if (caption != null && softKeyFont != null && SoundPlayer.enabled) {
            // The caption sits one soft-key band above the labels' band.
            softKeyFont.drawString(g, caption, width >> 1, height - 2 * getSoftKeyHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        if (popup != null) {
            // Drawn last so it covers the labels and the caption.
            popup.paint(g);
        }
    }

    /** A notice of the text over the screen until a key is pressed. */
    public static void showPopup(int command, int textId, String[] args, int mode) {
        popup = new PageView();
        popup.init(1, 1, 0);
        popup.addItem(0, 1, format(getString(textId), args), (Image[]) null, 0);
        popup.setLayout(4);
        // The popup is three quarters of the screen wide and centred: on a 176-pixel screen it is
        // 132 wide at x 22.
        int w = width * 3 / 4;
        // Full height is set first so measureHeight can lay out the text at the final width. The
        // second setBounds then centres it vertically at the measured height.
        popup.setBounds((width - w) >> 1, 0, w, height);
        int h = popup.measureHeight(w, height);
        popup.setBounds((width - w) >> 1, (height - h) >> 1, w, h);
    }

    public static void clearOutput() {
        popup = null;
    }

    // ---------------------------------------------------------------- sound

    public static int getSoundMode() {
        return soundMode;
    }

    public static void setSoundMode(int mode) {
        soundMode = mode;
        if (mode == 0) {
            stopSound();
        }
    }

    public static int getSoundLevel() {
        return soundLevel;
    }

    public static void setSoundLevel(int level) {
        soundLevel = level;
    }

    public static void playSound(int id) {
        playSound(id, 1);
    }

    /** Plays the sound resource loops times, -1 for ever; nothing while sound is off. */
    public static void playSound(int id, int loops) {
        if (soundMode == 0 || id < 0) {
            return;
        }
        byte[] bytes = openBytes(id);
        if (bytes == null) {
            return;
        }
        // Only one player exists at a time; a new sound ends the one playing.
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(bytes), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // Any failure to create or start the player leaves no player and is not reported.
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void stopAll() {
        stopSound();
    }

    /** After the phone gave the screen back: the next sound gets a new player. */
    public static void resetAudio() {
        // The old player is dropped without being closed.
        player = null;
    }

    // ---------------------------------------------------------------- records and properties

    /** The saved record of that name, or null when there is none. */
    public static byte[] loadData(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record ids start at 1, so this is the first record added. A missing store throws,
            // which gives null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps the bytes as the record of that name, in place of any older one. */
    public static void storeData(String name, byte[] data, int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // storeData keeps one record per name, at id 1.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static StateStream openRecord(String name) {
        byte[] data = loadData(name);
        return data == null ? null : StateStream.forReading(data, 0, data.length);
    }

    public static void saveRecord(String name, StateStream stream, int slot) {
        storeData(name, stream.toByteArray(), slot);
    }

    /** The MIDlet property Param-N (from the JAD or manifest), or null. */
    public static String getParameter(int index) {
        // For example, index 2 reads the property Param-2.
        return MainApp.instance == null ? null : MainApp.instance.getAppProperty("Param-" + index);
    }

    public static Object getOptionalItem(int index) {
        return getParameter(index);
    }

    public static InfoPanel getInfoPanel() {
        if (infoPanel == null) {
            // Created on first use and then kept.
            infoPanel = new InfoPanel();
        }
        return infoPanel;
    }
}

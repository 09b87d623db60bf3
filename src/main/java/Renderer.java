import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The one drawing context, bound to the Graphics being painted. Its translation is an absolute
 * software offset added to every draw; the clip stays in screen coordinates.
 */
public final class Renderer {
    private Graphics g;
    private Graphics savedGraphics;
    private int translateX;
    private int translateY;
    private final Vector placed = new Vector();
    private String caption;

    /** Binds the Graphics that later calls draw on. */
    public final void attach(Graphics g) {
        this.g = g;
        // Attaching always drops any translation set for the previous Graphics.
        translateX = translateY = 0;
    }

    /** Binds the Graphics and draws the images placed for the current screen. */
    public final void paint(Graphics g) {
        attach(g);
        for (int i = 0; i < placed.size(); i++) {
            Object[] entry = (Object[]) placed.elementAt(i);
            int[] at = (int[]) entry[1];
            g.drawImage((Image) entry[0], at[0], at[1], at[2]);
        }
    }

    final void place(int layer, int x, Image image, int mode) {
        if (image != null) {
            // paint draws each entry with layer as its y and mode as its anchor.
            placed.addElement(new Object[] { image, new int[] { x, layer, mode } });
        }
    }

    final void clearPlaced() {
        placed.removeAllElements();
    }

    /**
     * Keeps a caption for the bottom of the screen, null for none, and returns the x just right of
     * its centre.
     */
    public final int layout(String text) {
        caption = text;
        // For example, a 240 px screen and a 60 px caption give (240 + 60) / 2 + 4 = 154.
        return text == null ? 0 : (Display.getWidth() + Display.softKeyFont.stringWidth(text)) / 2 + 4;
    }

    final String getCaption() {
        return caption;
    }

    public final int getTranslateX() { return translateX; }
    public final int getTranslateY() { return translateY; }

    public final void setTranslate(int x, int y) {
        translateX = x;
        translateY = y;
    }

    /**
     * The clip is read and set in screen coordinates; the translation never applies to it.
     */
    public final int getClipX() { return g.getClipX(); }
    public final int getClipY() { return g.getClipY(); }
    public final int getClipWidth() { return g.getClipWidth(); }
    public final int getClipHeight() { return g.getClipHeight(); }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public final void setColor(int argb) {
        // Only the low 24 bits reach Graphics, so the alpha byte is dropped.
        g.setColor(argb & 0xFFFFFF);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x + translateX, y + translateY, w, h);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x + translateX, y + translateY, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
    }

    public final void drawArc(int x, int y, int w, int h) {
        g.drawArc(x + translateX, y + translateY, w, h, 0, 360);
    }

    /** A filled polygon of n vertices, x and y pairs from off, drawn as a fan of triangles. */
    public final void fillPolygon(int[] v, int off, int n) {
        int x0 = v[off] + translateX, y0 = v[off + 1] + translateY;
        // A fan from the first vertex; fewer than 3 vertices draw nothing.
        for (int i = 2; i < n; i++) {
            int a = off + (i - 1) * 2, b = off + i * 2;
            g.fillTriangle(x0, y0, v[a] + translateX, v[a + 1] + translateY, v[b] + translateX, v[b + 1] + translateY);
        }
    }

    /** A closed outline through n vertices of six values each, of which the first two are x, y. */
    public final void drawPolygon(int[] v, int off, int n) {
        for (int i = 0; i < n; i++) {
            // The modulo joins the last vertex back to the first, closing the outline.
            int a = off + i * 6, b = off + (i + 1) % n * 6;
            drawLine(v[a], v[a + 1], v[b], v[b + 1]);
        }
    }

    /** flip bit 0 mirrors X and bit 1 mirrors Y. A picture not loaded yet draws nothing. */
    public final void drawPicture(Picture p, int x, int y, int flip, int anchor) {
        if (p == null || p.image == null) {
            return;
        }
        // 1 mirrors X. 2 mirrors Y, as a mirror turned 180 degrees. 3 does both, as a plain 180
        // degree turn.
        int transform = flip == 1 ? Sprite.TRANS_MIRROR : flip == 2 ? Sprite.TRANS_MIRROR_ROT180
                : flip == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(p.image, 0, 0, p.getWidth(), p.getHeight(), transform, x + translateX, y + translateY, anchor);
    }

    // Nothing in the game sets a colour modulation, tiling, flip, scale or tint, so these stay
    // neutral and frames draw straight to the screen.
    public final int getColor() { return 0xFF808080; }
    public final int getTileX() { return 1; }
    public final int getTileY() { return 1; }
    public final int getFlip() { return 0; }
    public final int getScaleX() { return 1024; }
    public final int getScaleY() { return 1024; }
    public final int getTint() { return 0; }

    // Drawing a frame into a picture first: beginFrame keeps the screen, setBuffer clears the
    // picture, setTarget draws into it and endFrame returns to the screen. No picture keeps a
    // frame drawn before, and the renderer has no state for clear to lose.
    public final boolean bindBitmap(Picture p) {
        return false;
    }

    public final void beginFrame() {
        // Begin and end pairs must not nest, because a second beginFrame overwrites the saved
        // screen.
        savedGraphics = g;
    }

    public final int getState() {
        return 0;
    }

    public final void setState(int state) {
    }

    public final void clear() {
    }

    public final void setBuffer(Picture p, int w, int h) {
        // The picture is cleared to black, and its logical size becomes w by h.
        p.reset(0, w, h);
    }

    public final void setTarget(Picture p) {
        // Drawing into the picture still adds the current translation.
        g = p.image.getGraphics();
    }

    public final void endFrame() {
        g = savedGraphics;
    }
}

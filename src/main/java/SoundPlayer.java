/*
 * Shows one animation as an overlay: show stores it and an x position taken from the renderer's
 * layout of string id, update advances it, and paint draws it at screen height. hide clears the
 * overlay and lays out null. show does nothing when the sound level is 0, or when the same id and
 * animation are already active.
 */
import javax.microedition.lcdui.Graphics;

public final class SoundPlayer {
    private static AnimationPlayer overlay;
    private static boolean active;
    private static int overlayId;
    private static int overlayX;
    public static boolean enabled = true;

    public static final void update(int deltaTime) {
        if (!active || overlay == null) {
            return;
        }
        overlay.advance(deltaTime);
    }

    public static final void paint(Graphics g) {
        // Disabling only suppresses drawing; the overlay stays active for updates.
        if (!enabled) {
            return;
        }

        if (!active || overlay == null) {
            return;
        }

        int w = Display.getWidth();
        int h = Display.getHeight();
        g.setClip(0, 0, w, h);
        overlay.paintAt(g, overlayX, h);
    }

    public static final void hide() {
        active = false;
        overlay = null;
        Display.getRenderer().layout(null);
    }

    public static final void show(int id, AnimationPlayer anim) {
        if (Display.getSoundLevel() == 0) {
            return;
        }

        if (active && id == overlayId && overlay == anim) {
            return;
        }

        active = true;
        overlayId = id;
        overlayX = Display.getRenderer().layout(Display.getString(id));
        overlay = anim;
    }
}

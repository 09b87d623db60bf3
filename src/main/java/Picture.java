import javax.microedition.lcdui.Image;

/**
 * A decoded image. It also serves as a render target of a logical size within its allocated one.
 */
public final class Picture {
    public Image image;
    private int width;
    private int height;

    public Picture(Image image) {
        this.image = image;
        // A null image leaves the size at 0 by 0.
        if (image != null) {
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
    }

    /** A native image resource (PNG bytes), or a picture holding null when it is absent. */
    public Picture(int resourceId) {
        this(Display.getImage(resourceId));
    }

    /** A blank mutable image of that size. */
    public Picture(int width, int height) {
        // Image.createImage rejects sizes below 1, so each side is raised to at least 1.
        this(Image.createImage(Math.max(1, width), Math.max(1, height)));
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** Clears to the colour and sets the logical size; 0, 0 means the whole image. */
    public final void reset(int clear, int width, int height) {
        // Passing 0 takes the image's own size. Only the logical area is cleared.
        this.width = width == 0 ? image.getWidth() : width;
        this.height = height == 0 ? image.getHeight() : height;
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(clear);
        g.fillRect(0, 0, this.width, this.height);
    }
}

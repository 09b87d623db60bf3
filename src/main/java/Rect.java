/**
 * An id-tagged rectangle of a frame, relative to the sprite's hot-spot.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    /**
     * The values are kept as given; nothing checks that width or height is positive.
     */
    public Rect(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}

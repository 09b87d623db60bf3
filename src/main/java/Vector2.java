/**
 * A mutable pair of int coordinates, zeroed or copied from another.
 */
public final class Vector2 {
    public int x;
    public int y;

    Vector2() {
        x = 0;
        y = 0;
    }

    Vector2(Vector2 other) {
        x = other.x;
        y = other.y;
    }
}

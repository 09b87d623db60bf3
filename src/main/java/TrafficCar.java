/**
 * One of the balls that bounce behind the menus. Position and velocity are in pixels, 20.12 fixed
 * point, and the velocity is per 33 ms step.
 */
public final class TrafficCar {
    public AnimationPlayer animation;
    public Vector2 position = new Vector2();
    public Vector2 velocity = new Vector2();
    /** The last wall hit: 1 top, 2 bottom, 3 left, 4 right. */
    public int bounceSide;

    /**
     * Starts at screen pixel (x, y), heading by direction 1 down and right, 2 down and left, 3 up
     * and right, at a speed between the least and the most the menus keep the balls to.
     */
    public final void init(int x, int y, int direction) {
        position.x = x << 12;
        position.y = y << 12;
        // One unit is a thousandth of the screen width in 20.12. A 240 px screen gives 983, so 5
        // units are about 1.2 px per step.
        int unit = (Display.getWidth() << 12) / 1000;
        // Every direction other than 2 heads right, and every one other than 3 heads down.
        velocity.x = (direction == 2 ? -5 : 5) * unit;
        velocity.y = (direction == 3 ? -4 : 4) * unit;
    }
}

public final class Point2 {
    public int pointX;
    public int pointY;

    Point2() {
        pointX = 0;
        pointY = 0;
    }

    /**
     * Copies both coordinates; the two points change independently afterwards.
     */
    Point2(Point2 other) {
        pointX = other.pointX;
        pointY = other.pointY;
    }
}

/**
 * Fixed point with 12 fractional bits: 4096 is 1.0, 6144 is 1.5.
 */
public final class FixedMath {
    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }
}

/**
 * Fixed point with 12 fractional bits: 4096 is 1.0, 6144 is 1.5. The trigonometry works in angles
 * of 1024 units per turn and returns values where 1024 is 1.0.
 */
public final class FixedMath {
    /** cos of each angle 0..1023, scaled by 1024. */
    public static int[] cosTable;

    public static final void init() {
        if (cosTable != null) {
            return;
        }
        cosTable = new int[1024];
        for (int i = 0; i < 1024; i++) {
            cosTable[i] = (int) Math.floor(Math.cos(i * Math.PI / 512) * 1024 + 0.5);
        }
    }

    public static final int cos(int angle) {
        init();
        return cosTable[angle & 1023];
    }

    public static final int sin(int angle) {
        return cos(angle - 256);
    }

    /** Integer square root, rounded down. */
    public static final int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = (int) Math.sqrt(value);
        while (root * root > value) {
            root--;
        }
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    /** Mixes two RGB colours channel by channel: pos 0 gives c1, pos == range gives c2. */
    public static final int blend(int c1, int c2, int range, int pos) {
        if (range == 0) {
            return c1;
        }
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = c1 >> shift & 255;
            int b = c2 >> shift & 255;
            result |= (a + (b - a) * pos / range) << shift;
        }
        return result;
    }

    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }
}

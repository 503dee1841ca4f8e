package custom.utils;

import java.util.Random;

public class UsefulMethods {
    private static final Random random = new Random();

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Proportional rescale: a is to refA as the result is to refB, so (200, 100, 50) gives 25.
     */
    public static int getAdjustedValue(int refA, int a, int refB) {
        return a * refB / refA;
    }

    /** A random float from lo to hi. */
    public static float rand(float lo, float hi) {
        return lo + random.nextFloat() * (hi - lo);
    }

    /** A random int from lo to hi, both included. */
    public static int rand(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }
}

package com.dordavia.sling.util;

public class MathUtils {

    /**
     * Rounds half up to the given number of decimals, e.g. 7.25 to 1 decimal gives 7.3.
     */
    public static float round(float value, int decimals) {
        double factor = Math.pow(10, decimals);
        return (float) (Math.round(value * factor) / factor);
    }

    public static double divide(int dividend, int divisor) {
        return (double) dividend / divisor;
    }

    public static int max(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }
}

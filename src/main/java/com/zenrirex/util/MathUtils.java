/*
 * Clamps num into [min, max]: clamp(12, 0, 10) gives 10.
 */
package com.zenrirex.util;

public class MathUtils {
    public static double clamp(double num, double min, double max) {
        return Math.max(min, Math.min(max, num));
    }
}

/*
 * Smooths a series of float arrays exponentially, moving each stored value a third of the way
 * toward the new input.
 */
package com.bravivex.lib;

public class LowPassFilter {
    private static final float ALPHA = 0.33f; // if ALPHA = 1 OR 0, no filter applies.

    private LowPassFilter() {
    }

    public static float[] filter(float[] input, float[] prev) {
        if (input == null || prev == null) {
            throw new NullPointerException("input and prev float arrays must be non-NULL");
        }
        if (input.length != prev.length) {
            throw new IllegalArgumentException("input and prev must be the same length");
        }

        for (int i = 0; i < input.length; i++) {
            // Updates prev in place and returns it: prev 0 with input 3 gives 0.99.
            prev[i] = prev[i] + ALPHA * (input[i] - prev[i]);
        }
        return prev;
    }
}

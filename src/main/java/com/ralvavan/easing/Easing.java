package com.ralvavan.easing;

/**
 * Easing curves of an animation: the animated fraction for a time fraction, both from 0 to 1.
 */
public enum Easing {
    LINEAR,
    QUADRATIC_IN,
    QUADRATIC_OUT,
    QUADRATIC_IN_OUT;

    /**
     * t is not clamped; values outside 0 to 1 extrapolate the curve.
     */
    public float apply(float t) {
        switch (this) {
            case QUADRATIC_IN:
                return t * t;
            case QUADRATIC_OUT:
                // Example: t = 0.5 gives 0.75.
                return t * (2 - t);
            case QUADRATIC_IN_OUT:
                // The two halves meet at t = 0.5, where both give 0.5: 2 * 0.25, and -1 + 3 * 0.5.
                return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
            default:
                return t;
        }
    }
}

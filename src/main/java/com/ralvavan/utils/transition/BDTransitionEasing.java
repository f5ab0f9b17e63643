package com.ralvavan.utils.transition;

/**
 * Easing equations by code, in Robert Penner's form: the value at time t of a change c that starts
 * at b and lasts d. Codes: 0 linear, 1-3 quadratic in, out, in-out, 4-6 cubic in, out, in-out,
 * 7-9 sine in, out, in-out; any other code is linear.
 */
public class BDTransitionEasing {

    public static float getEquationResultforCode(int code, float t, float b, float c, float d) {
        // p is the elapsed fraction of d. With d of 0, p is infinite or NaN. Linear example: t 1,
        // d 2, b 10, c 20 gives 20.
        float p = t / d;
        switch (code) {
            case 1:
                return c * p * p + b;
            case 2:
                return -c * p * (p - 2) + b;
            case 3:
                // p runs from 0 to 2 over d: the first half eases in and the second half eases
                // out. At t = d / 2 both halves give b + c / 2.
                p = t / (d / 2);
                return p < 1 ? c / 2 * p * p + b : -c / 2 * ((p - 1) * (p - 3) - 1) + b;
            case 4:
                return c * p * p * p + b;
            case 5:
                // p is shifted to run from -1 to 0, so t = d gives exactly b + c.
                p = p - 1;
                return c * (p * p * p + 1) + b;
            case 6:
                p = t / (d / 2);
                if (p < 1) {
                    return c / 2 * p * p * p + b;
                }
                p = p - 2;
                return c / 2 * (p * p * p + 2) + b;
            case 7:
                return -c * (float) Math.cos(p * (Math.PI / 2)) + c + b;
            case 8:
                return c * (float) Math.sin(p * (Math.PI / 2)) + b;
            case 9:
                return -c / 2 * ((float) Math.cos(Math.PI * p) - 1) + b;
            default:
                return c * p + b;
        }
    }
}

/*
 * Interpolates linearly between two matrices for an animator, one value at a time, and reuses one
 * output matrix on every call.
 */
package com.ralvavan.framework.utils.animation.evaluator;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Animates a matrix by interpolating each of its nine values.
 */
public class MatrixEvaluator implements TypeEvaluator<Matrix> {

    private final float[] _startValues = new float[9];
    private final float[] _endValues = new float[9];
    private final Matrix _matrix = new Matrix();

    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(_startValues);
        endValue.getValues(_endValues);
        for (int i = 0; i < 9; i++) {
            // Overwrites the end buffer in place. For example, fraction 0.25 with start 2 and end
            // 6 gives 2 + 0.25 × 4 = 3.
            _endValues[i] = _startValues[i] + fraction * (_endValues[i] - _startValues[i]);
        }
        _matrix.setValues(_endValues);
        // Returns the same Matrix instance on every call, so a caller that keeps it sees it change
        // at the next evaluation.
        return _matrix;
    }
}

/*
 * Wraps a 16-float array that starts out as the identity matrix.
 */
package com.bramerel.positioning.positioning;

import android.opengl.Matrix;

public class Matrix4 {
    public float values[];

    public Matrix4() {
        values = new float[16];
        Matrix.setIdentityM(values, 0);
    }
}

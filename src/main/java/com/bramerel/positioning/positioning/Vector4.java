/*
 * Holds four floats in a fixed array indexed x=0, y=1, z=2, w=3, starting at zero. The array
 * reference is final and getValues returns it directly, so writes through the returned array
 * change this vector.
 */
package com.bramerel.positioning.positioning;

public class Vector4 {
    public final float values[];

    public Vector4() {
        values = new float[4];
        values[0] = 0;
        values[1] = 0;
        values[2] = 0;
        values[3] = 0;
    }

    public float[] getValues() {
        return this.values;
    }

    public void copyFrom(Vector4 other) {
        this.values[0] = other.values[0];
        this.values[1] = other.values[1];
        this.values[2] = other.values[2];
        this.values[3] = other.values[3];
    }

    public float dot(Vector4 other) {
        // Sums the four component products, so (1,0,0,0)·(0.6,0.8,0,0) = 0.6.
        return this.values[0] * other.values[0] + this.values[1] * other.values[1] + this.values[2] * other.values[2] + this.values[3] * other.values[3];
    }

    public void setX(float x) {
        this.values[0] = x;
    }

    public void setY(float y) {
        this.values[1] = y;
    }

    public void setZ(float z) {
        this.values[2] = z;
    }

    public void setW(float w) {
        this.values[3] = w;
    }

    public float getW() {
        return this.values[3];
    }

    public void set(float x, float y, float z, float w) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
        this.values[3] = w;
    }
}

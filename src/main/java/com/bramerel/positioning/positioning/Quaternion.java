/*
 * Represents a rotation quaternion on top of the four-float vector, with x, y and z in
 * values[0..2] and the scalar w in values[3]. New instances start as the identity (0,0,0,1).
 * multiply and slerp both write into a caller-supplied result instead of returning a new object,
 * so callers can reuse instances.
 */
package com.bramerel.positioning.positioning;

public class Quaternion extends Vector4 {
    public Quaternion() {
        this.setIdentity();
    }

    @Override
    public Quaternion clone() {
        Quaternion copy = new Quaternion();
        copy.copyFrom(this);
        return copy;
    }

    public void setFrom(Quaternion other) {
        this.copyFrom(other);
    }

    /**
     * Stores this * other into result; this or other is copied first when it is also the result.
     */
    public void multiply(Quaternion other, Quaternion result) {
        // When result is this, the product is computed from a clone so that this's components are
        // not overwritten partway through; the recursive call then takes one of the branches
        // below.
        if (this == result) {
            clone().multiply(other, result);
            return;
        }
        Vector4 copy = new Vector4();
        if (other != result) {
            // Hamilton product with w at index 3, for example identity (0,0,0,1) times q gives
            // back q unchanged.
            result.values[3] = this.values[3] * other.values[3] - this.values[0] * other.values[0] - this.values[1] * other.values[1] - this.values[2] * other.values[2];
            result.values[0] = this.values[3] * other.values[0] + this.values[0] * other.values[3] + this.values[1] * other.values[2] - this.values[2] * other.values[1];
            result.values[1] = this.values[3] * other.values[1] + this.values[1] * other.values[3] + this.values[2] * other.values[0] - this.values[0] * other.values[2];
            result.values[2] = this.values[3] * other.values[2] + this.values[2] * other.values[3] + this.values[0] * other.values[1] - this.values[1] * other.values[0];
        } else {
            // When other is result, other is copied first, because writing result.values[3] would
            // otherwise change other's w before the following lines read it.
            copy.values[0] = other.values[0];
            copy.values[1] = other.values[1];
            copy.values[2] = other.values[2];
            copy.values[3] = other.values[3];
            result.values[3] = this.values[3] * copy.values[3] - this.values[0] * copy.values[0] - this.values[1] * copy.values[1] - this.values[2] * copy.values[2];
            result.values[0] = this.values[3] * copy.values[0] + this.values[0] * copy.values[3] + this.values[1] * copy.values[2] - this.values[2] * copy.values[1];
            result.values[1] = this.values[3] * copy.values[1] + this.values[1] * copy.values[3] + this.values[2] * copy.values[0] - this.values[0] * copy.values[2];
            result.values[2] = this.values[3] * copy.values[2] + this.values[2] * copy.values[3] + this.values[0] * copy.values[1] - this.values[1] * copy.values[0];
        }

    }

    public void setIdentity() {
        this.setX(0.0F);
        this.setY(0.0F);
        this.setZ(0.0F);
        this.setW(1.0F);
    }

    /**
     * Spherical linear interpolation from this towards other by t, stored into result.
     */
    public void slerp(Quaternion other, Quaternion result, float t) {
        float cosTheta = this.dot(other);
        Vector4 target;
        // A negative dot means the two lie in opposite hemispheres, and negating other (the same
        // rotation) makes the interpolation take the shorter arc.
        if (cosTheta < 0.0F) {
            target = new Quaternion();
            cosTheta = -cosTheta;
            target.values[0] = -other.values[0];
            target.values[1] = -other.values[1];
            target.values[2] = -other.values[2];
            target.values[3] = -other.values[3];
        } else {
            target = other;
        }
        // At cosTheta 1 or more, sinTheta would be zero (or the square root of a negative), so
        // result simply takes this and t is ignored.
        if (Math.abs(cosTheta) >= 1.0D) {
            result.values[0] = this.values[0];
            result.values[1] = this.values[1];
            result.values[2] = this.values[2];
            result.values[3] = this.values[3];
        } else {
            double sinTheta = Math.sqrt(1.0D - cosTheta * cosTheta);
            double theta = Math.acos(cosTheta);
            // With theta of 90 degrees and t = 0.5, ratioA = ratioB = sin(45°)/sin(90°) ≈ 0.707,
            // while t = 0 gives ratioA = 1 and ratioB = 0.
            double ratioA = Math.sin((1.0F - t) * theta) / sinTheta;
            double ratioB = Math.sin(t * theta) / sinTheta;
            result.values[3] = (float)(this.values[3] * ratioA + target.values[3] * ratioB);
            result.values[0] = (float)(this.values[0] * ratioA + target.values[0] * ratioB);
            result.values[1] = (float)(this.values[1] * ratioA + target.values[1] * ratioB);
            result.values[2] = (float)(this.values[2] * ratioA + target.values[2] * ratioB);
        }

    }
}

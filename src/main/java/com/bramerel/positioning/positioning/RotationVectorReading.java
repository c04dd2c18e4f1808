/*
 * A reading that carries a rotation as a float array plus an accuracy, built through a self-typed
 * builder whose Impl subclass fixes the type parameters and creates the reading.
 */
package com.bramerel.positioning.positioning;

import java.util.Arrays;

/**
 * 旋转矢量
 *
 */
public class RotationVectorReading extends Reading {
    public float[] values;
    public int accuracy;

    /**
     * Takes the builder's fields; the values array is shared by reference, not copied.
     */
    public RotationVectorReading(RotationVectorReadingBuilder<?, ?> b) {
        super(b);
        this.values = b.values;
        this.accuracy = b.accuracy;
    }

    /**
     * Returns the concrete Impl behind a wildcard type, so callers can chain setters and call
     * build without naming the generics.
     */
    public static RotationVectorReadingBuilder<?, ?> builder() {
        return new RotationVectorReadingBuilderImpl();
    }

    @Override
    public SensorType getSensorType() {
        return SensorType.RotationVector;
    }

    /**
     * Self-typed builder: self() returns the concrete builder, so setters inherited from
     * ReadingBuilder keep chaining on the subclass type.
     */
    public abstract static class RotationVectorReadingBuilder<C extends RotationVectorReading,
            B extends RotationVectorReadingBuilder<C, B>> extends
            Reading.ReadingBuilder<C, B> {
        /**
         * Fields never set stay null and 0 and pass into the reading as such.
         */
        public float[] values;
        public int accuracy;
        public B values(float[] values) {
            this.values = values;
            return self();
        }
        public B accuracy(int accuracy) {
            this.accuracy = accuracy;
            return self();
        }

        protected abstract B self();

        public abstract C build();

        /**
         * Appends this builder's own fields to the parent builder's text.
         */
        public String toString() {
            return ("RotationVectorReading.RotationVectorReadingBuilder(super=" + super.toString() + ", values="
                    + Arrays.toString(this.values) + ", accuracy=" + this.accuracy + ")");
        }
    }

    public static final class RotationVectorReadingBuilderImpl extends RotationVectorReadingBuilder<RotationVectorReading,
            RotationVectorReadingBuilderImpl> {
        @Override
        public RotationVectorReadingBuilderImpl self() {
            // Returning this closes the self-type loop, so every inherited setter returns the Impl
            // type.
            return this;
        }

        @Override
        public RotationVectorReading build() {
            return new RotationVectorReading(this);
        }
    }
}

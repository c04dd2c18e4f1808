/*
 * Pressure sensor reading with the raw value array and accuracy, built through a self-typed
 * builder chain on top of Reading. builder returns the concrete PressureReadingBuilderImpl. Its
 * setters store their values and return self(), so chained calls keep the concrete builder type.
 * build passes the builder to the constructor, which copies the fields back out through the static
 * valuesOf and accuracyOf accessors.
 */
package com.bramerel.positioning.positioning;

import java.util.Arrays;

public class PressureReading extends Reading {
    public float[] values;
    public int accuracy;

    /**
     * Takes the array reference the builder holds, so the reading and the builder share the same
     * array.
     */
    public PressureReading(PressureReadingBuilder<?, ?> b) {
        super(b);
        this.values = PressureReadingBuilder.valuesOf(b);
        this.accuracy = PressureReadingBuilder.accuracyOf(b);
    }

    public static PressureReadingBuilder<?, ?> builder() {
        return new PressureReadingBuilderImpl();
    }

    /**
     * Fixed at Pressure, whatever values were set.
     */
    @Override
    public SensorType getSensorType() {
        return SensorType.Pressure;
    }

    public float[] getValues() {
        return this.values;
    }

    /**
     * The only concrete builder: its self() and build() close the generic loop, with B bound to
     * this class itself.
     */
    public static final class PressureReadingBuilderImpl extends PressureReadingBuilder<PressureReading, PressureReadingBuilderImpl> {
        public PressureReadingBuilderImpl() {
        }

        @Override
        public PressureReadingBuilderImpl self() {
            return this;
        }

        @Override
        public PressureReading build() {
            return new PressureReading(this);
        }
    }

    /**
     * C is the reading type that build() produces and B is the builder type that the setters
     * return, so a subclass builder's own setters stay available after these calls.
     */
    public static abstract class PressureReadingBuilder<C extends PressureReading, B extends PressureReadingBuilder<C, B>> extends ReadingBuilder<C, B> {
        public float[] values;
        public int accuracy;

        public static float[] valuesOf(PressureReadingBuilder b) {
            return b.values;
        }

        public static int accuracyOf(PressureReadingBuilder b) {
            return b.accuracy;
        }

        @Override
        public abstract B self();

        public abstract C build();

        public B setValues(float[] values) {
            // Stores the reference without copying, so later changes by the caller to the array
            // show through in the built reading.
            this.values = values;
            return self();
        }

        public B setAccuracy(int accuracy) {
            this.accuracy = accuracy;
            return self();
        }

        @Override
        public String toString() {
            return "PressureReading.PressureReadingBuilder(super=" + super.toString() + ", values=" + Arrays.toString(this.values) + ", accuracy=" + this.accuracy + ")";
        }
    }
}

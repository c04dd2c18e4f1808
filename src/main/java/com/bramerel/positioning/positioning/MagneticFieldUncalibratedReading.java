/*
 * Abstract reading that carries a raw float array of uncalibrated magnetic field values. A
 * subclass builder fills the array through setValues, and the constructor takes it over through
 * valuesOf. getSensorType is left for each subclass to supply.
 */
package com.bramerel.positioning.positioning;

import java.util.Arrays;

public abstract class MagneticFieldUncalibratedReading extends Reading {
    public float[] values;

    public MagneticFieldUncalibratedReading(MagneticFieldUncalibratedReadingBuilder<?, ?> b) {
        super(b);
        // The field is assigned, not cloned, so the reading and its builder share one array, and
        // later writes to it show in both.
        this.values = MagneticFieldUncalibratedReadingBuilder.valuesOf(b);
    }

    /**
     * Self-typed builder: thisBuilder() lets setValues return the concrete subclass so chained
     * calls keep their type.
     */
    public static abstract class MagneticFieldUncalibratedReadingBuilder<C extends MagneticFieldUncalibratedReading, B extends MagneticFieldUncalibratedReadingBuilder<C, B>> extends ReadingBuilder<C, B> {
        public float[] values;

        public static float[] valuesOf(MagneticFieldUncalibratedReadingBuilder b) {
            return b.values;
        }

        /**
         * This is separate from ReadingBuilder's self(), so a concrete builder must implement both
         * and return itself from each.
         */
        public abstract B thisBuilder();

        public B setValues(float[] values) {
            this.values = values;
            return thisBuilder();
        }

        @Override
        public String toString() {
            // Arrays.toString lists the elements, or prints "null" when setValues was never
            // called.
            return "MagneticFieldUncalibratedReading.MagneticFieldUncalibratedReadingBuilder(super=" + super.toString() + ", values=" + Arrays.toString(this.values) + ")";
        }
    }
}

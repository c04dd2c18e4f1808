/*
 * Abstract reading that carries a raw values array taken from its builder. Concrete subclasses
 * supply the sensor type and a builder that implements self(), which lets setValues return the
 * concrete builder for chaining.
 */
package com.bramerel.positioning.positioning;

import java.util.Arrays;

public abstract class GyroscopeUncalibratedReading extends Reading {
    public float[] values;

    public GyroscopeUncalibratedReading(GyroscopeUncalibratedReadingBuilder<?, ?> builder) {
        super(builder);
        this.values = builder.values;
    }

    public static abstract class GyroscopeUncalibratedReadingBuilder<C extends
            GyroscopeUncalibratedReading, B extends GyroscopeUncalibratedReadingBuilder<C, B>>
            extends Reading.ReadingBuilder<C, B> {
        public float[] values;
        protected abstract B self();
        /**
         * Keeps the given array itself rather than a copy, and the constructor keeps that same
         * array in the reading.
         */
        public B setValues(float[] values) {
            this.values = values;
            return self();
        }

        @Override
        public String toString() {
            return "GyroscopeUncalibratedReading.GyroscopeUncalibratedReadingBuilder(super=" +
                    super.toString() + ", values=" + Arrays.toString(this.values) + ")";
        }
    }
}

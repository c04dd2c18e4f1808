package com.bramerel.positioning.positioning;

import java.util.Arrays;

public abstract class MagneticFieldReading2 extends Reading {
    public float[] values;

    public MagneticFieldReading2(MagneticFieldReadingBuilder<?, ?> b) {
        super(b);
        this.values = MagneticFieldReadingBuilder.valuesOf(b);
    }

    /**
     * Self-typed builder: thisBuilder() lets setValues return the concrete subclass so chained
     * calls keep their type.
     */
    public static abstract class MagneticFieldReadingBuilder<C extends MagneticFieldReading2, B extends MagneticFieldReadingBuilder<C, B>> extends ReadingBuilder<C, B> {
        public float[] values;

        public static float[] valuesOf(MagneticFieldReadingBuilder b) {
            return b.values;
        }

        public abstract B thisBuilder();

        public B setValues(float[] values) {
            this.values = values;
            return thisBuilder();
        }

        @Override
        public String toString() {
            return "MagneticFieldUncalibratedReading.MagneticFieldUncalibratedReadingBuilder(super=" + super.toString() + ", values=" + Arrays.toString(this.values) + ")";
        }
    }
}

/*
 * A step reading that adds a step count and an accuracy. Its self-typed builder sits on top of
 * StepReadingBuilder, so step-length and base reading fields chain from the same builder, and the
 * Impl subclass fixes the type parameters and builds the reading.
 */
package com.bramerel.positioning.positioning;

public class StepCounterReading extends StepReading {
    /**
     * AccelerometerStepCounter fills this with its running total since its last reset, not a
     * per-reading increment.
     */
    public int counter;
    public int accuracy;

    /**
     * Reads counter and accuracy after the parent constructor has applied the step-length rule.
     */
    public StepCounterReading(StepCounterReadingBuilder<?, ?> b) {
        super(b);
        this.counter = b.counter;
        this.accuracy = b.accuracy;
    }

    /**
     * Returns the concrete Impl behind a wildcard type, so callers chain setters and call build
     * without naming the generics.
     */
    public static StepCounterReadingBuilder<?, ?> builder() {
        return new StepCounterReadingBuilderImpl();
    }

    @Override
    public SensorType getSensorType() {
        // Reports StepCounter no matter which detector built the reading.
        return SensorType.StepCounter;
    }

    /**
     * @param <C>
     * @param <B>
     */
    public abstract static class StepCounterReadingBuilder<C extends StepCounterReading,
                                                                   B extends StepCounterReadingBuilder<C, B>> extends
            StepReading.StepReadingBuilder<C, B> {
        public int counter;
        public int accuracy;

        public B counter(int counter) {
            this.counter = counter;
            return self();
        }

        public B accuracy(int accuracy) {
            this.accuracy = accuracy;
            return self();
        }

        /**
         * The Impl returns itself here, which keeps every setter chain on the concrete builder
         * type.
         */
        @Override
        public abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            // Appends counter and accuracy to the parent builder's text.
            return "StepCounterReading.StepCounterReadingBuilder(super=" +
                    super.toString() +
                    ", counter=" +
                    this.counter +
                    ", accuracy=" +
                    this.accuracy +
                    ")";
        }
    }

    public static final class StepCounterReadingBuilderImpl extends StepCounterReadingBuilder<StepCounterReading,
                                                                                                       StepCounterReadingBuilderImpl> {
        @Override
        public StepCounterReadingBuilderImpl self() {
            return this;
        }

        @Override
        public StepCounterReading build() {
            return new StepCounterReading(this);
        }
    }
}

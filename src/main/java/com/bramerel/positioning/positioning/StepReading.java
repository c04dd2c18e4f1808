/*
 * Base for step readings that adds a step length, falling back to 0.55 when the builder did not
 * mark one as set.
 */
package com.bramerel.positioning.positioning;

import lombok.Getter;

/**
 * 步速
 *
 */
public abstract class StepReading extends Reading {


    public static double getDefaultStepLength() {
        return .55d;
    }

    @Getter
    public double stepLength;

    public StepReading(StepReadingBuilder<?, ?> b) {
        super(b);
        // The flag decides, not the value: a builder with stepLengthSet false yields 0.55 even if
        // stepLength$value holds another number.
        if (b.stepLengthSet) {
            this.stepLength = b.stepLength$value;
        } else {
            this.stepLength = getDefaultStepLength();
        }
    }

    /**
     * @param <C>
     * @param <B>
     */
    public abstract static class StepReadingBuilder<C extends StepReading, B extends StepReadingBuilder<C, B>> extends
            Reading.ReadingBuilder<C, B> {
        public double stepLength$value;
        public boolean stepLengthSet;

        public String toString() {
            return "StepReading.StepReadingBuilder(super=" + super.toString() + ", stepLength$value=" + this.stepLength$value + ")";
        }
    }
}

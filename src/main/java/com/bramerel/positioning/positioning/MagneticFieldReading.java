/*
 * Magnetic field reading that adds an integer accuracy to the uncalibrated magnetic reading and
 * reports SensorType.MagneticField, which PositioningAgent passes on only through onSensorReading.
 * Readings are built through a generic builder whose self() returns the concrete builder type, so
 * inherited setters chain without casts. builder() supplies MagneticFieldReadingBuilderImpl, whose
 * build passes the builder itself to the constructor.
 */
package com.bramerel.positioning.positioning;

public class MagneticFieldReading extends MagneticFieldUncalibratedReading {
    public int accuracy;

    /**
     * The superclass copies its own fields from the builder first, then accuracy is copied here.
     */
    public MagneticFieldReading(MagneticFieldReadingBuilder<?, ?> builder) {
        super(builder);
        this.accuracy = builder.accuracy;
    }

    @Override
    public SensorType getSensorType() {
        return SensorType.MagneticField;
    }

    public static abstract class MagneticFieldReadingBuilder<C extends MagneticFieldReading
            , B extends MagneticFieldReading.MagneticFieldReadingBuilder<C, B>>
            extends MagneticFieldUncalibratedReading.MagneticFieldUncalibratedReadingBuilder<C, B> {
        public int accuracy;

        @Override
        public abstract B self();

        /**
         * build creates the reading at this level. MagneticFieldReadingBuilderImpl returns a new
         * MagneticFieldReading from it.
         */
        public abstract C build();

        @Override
        public B thisBuilder() {
            return self();
        }

        public B setAccuracy(int accuracy) {
            this.accuracy = accuracy;
            return self();
        }

        @Override
        public String toString() {
            return "MagneticFieldReading.MagneticFieldReadingBuilder(super=" +
                    super.toString() + ", accuracy=" + this.accuracy + ")";
        }
    }

    public static final class MagneticFieldReadingBuilderImpl extends
            MagneticFieldReadingBuilder<MagneticFieldReading,
                    MagneticFieldReadingBuilderImpl> {
        @Override
        public MagneticFieldReadingBuilderImpl self() {
            return this;
        }

        @Override
        public MagneticFieldReading build() {
            return new MagneticFieldReading(this);
        }
    }

    /**
     * Returns MagneticFieldReadingBuilderImpl, the only concrete builder here.
     */
    public static MagneticFieldReadingBuilder<?, ?> builder() {
        return new MagneticFieldReadingBuilderImpl();
    }
}

/*
 * Reading that carries cellular data as an untyped Object[] values array, built through a
 * self-typed builder hierarchy. newBuilder returns the concrete CellularReadingBuilderImpl;
 * setValues stores the array and returns self() so chained calls keep the subclass type, and build
 * passes the builder to the constructor, which hands shared fields to the Reading superclass and
 * takes the same array reference. getSensorType always reports Cellular.
 */
package com.bramerel.positioning.positioning;

import java.util.Arrays;

public class CellularReading extends Reading {

    public static CellularReadingBuilder<?, ?> newBuilder() {
        return new CellularReadingBuilderImpl();
    }

    @Override
    public SensorType getSensorType() {
        return SensorType.Cellular;
    }

    public Object[] values;

    public static abstract class CellularReadingBuilder<C extends CellularReading, B extends CellularReadingBuilder<C, B>> extends ReadingBuilder<C, B> {
        public Object[] values;

        @Override
        public abstract B self();

        public abstract C build();

        public B setValues(Object[] values) {
            this.values = values;
            return this.self();
        }

        @Override
        public String toString() {
            // deepToString prints nested arrays element by element rather than as references.
            return "CellularReading.CellularReadingBuilder(super=" + super.toString() + ", values=" + Arrays.deepToString(this.values) + ")";
        }
    }

    public static final class CellularReadingBuilderImpl extends CellularReadingBuilder<CellularReading, CellularReadingBuilderImpl> {
        public CellularReadingBuilderImpl() {
        }

        @Override
        public CellularReadingBuilderImpl self() {
            return this;
        }

        @Override
        public CellularReading build() {
            return new CellularReading(this);
        }
    }

    public CellularReading(CellularReadingBuilder<?, ?> builder) {
        super(builder);
        this.values = builder.values;

    }
}

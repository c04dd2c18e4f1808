/*
 * Holds one accelerometer sample, its value array and an accuracy code, as a Reading of type
 * Accelerometer built through newBuilder() with set-prefixed setters.
 */
package com.bramerel.positioning.positioning;

import lombok.experimental.SuperBuilder;

/**
 * Accelerometer reading.
 */
@SuperBuilder(builderMethodName = "newBuilder", setterPrefix = "set")
public class AccelerometerReading extends Reading {

    /**
     * accelerometer values
     */
    private final float[] values;
    /**
     * how the accelerometer is working
     */
    private final int accuracy;

    @Override
    public SensorType getSensorType() {
        return SensorType.Accelerometer;
    }
}

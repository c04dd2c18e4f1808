/*
 * Gyroscope reading built on the uncalibrated reading type, adding an accuracy and reporting
 * SensorType.Gyroscope.
 */
package com.bramerel.positioning.positioning;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class GyroscopeReading extends GyroscopeUncalibratedReading {

    private int accuracy;

    @Override
    public SensorType getSensorType() {
        return SensorType.Gyroscope;
    }
}

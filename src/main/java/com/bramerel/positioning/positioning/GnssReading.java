/*
 * Carries a list of Android GNSS measurements as a Reading of type Gnss, built through
 * newBuilder() with set-prefixed setters and exposed by a Lombok getter.
 */
package com.bramerel.positioning.positioning;

import android.location.GnssMeasurement;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Gnss reading.
 */
@SuperBuilder(builderMethodName = "newBuilder", setterPrefix = "set")
public class GnssReading extends Reading {

    @Getter
    private List<GnssMeasurement> gnssMeasurements;

    @Override
    public SensorType getSensorType() {
        return SensorType.Gnss;
    }
}

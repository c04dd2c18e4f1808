package com.bramerel.positioning.positioning;

import android.location.Location;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * Reading that carries a GPS location, used to feed the Tracker
 */
@Getter
@SuperBuilder(setterPrefix = "with")
public class GpsReading extends Reading {

    public Location location;

    /**
     * Always GPS, which PositionTracker checks before casting a reading to this class.
     */
    @Override
    public SensorType getSensorType() {
        return SensorType.GPS;
    }
}

package com.bramerel.positioning.positioning.model.state;

/**
 * State of the device's location service, as PhoneStateUtils.getGpsState reads it.
 */
public enum GpsState {
    GPS_OFF,
    GPS_HIGH_ACCURACY,
    GPS_NO_GPS_PROVIDER,
    GPS_NO_GPS_PERMISSION,
    GPS_SENSORS_ONLY,
    GPS_MODE_SAVING
}

package com.bramerel.positioning.positioning;

/**
 * To get position data.
 */

public interface SensorListener {
    /**
     * To get indoor reading based on certain sensors.
     * @param reading  position data
     */
    void onReading(IndoorLocation reading);
}

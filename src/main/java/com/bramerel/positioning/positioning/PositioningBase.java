package com.bramerel.positioning.positioning;

import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.model.dto.LatLon;

import java.util.Map;

/**
 * Based plugin listener class.
 */
public abstract class PositioningBase {

    /**
     * On indoor/outdoor change.
     *
     * @param timestamp the timestamp
     * @param isOutdoor true outdoors, false indoors
     */
    public void onEnvironmentChange(long timestamp, boolean isOutdoor) {

    }

    /**
     * On sensor reading.
     *
     * @param sensorReading the sensor reading
     */
    public void onSensorReading(Reading sensorReading) {
    }

    /**
     * On orientation change.
     *
     * @param orientation the orientation
     */
    public void onOrientationChange(DirectionReading orientation) {
    }

    /**
     * On position change.
     *
     * @param motion     the inertial odometry output
     * @param timestamp  the timestamp
     */
    public void onPositionChange(MotionMeasurement motion, long timestamp) {
    }

    /**
     * On error.
     *
     * @param errorInfo the error info
     */
    public void onError(ErrorInfo errorInfo) {
    }

    /**
     * On wifi fingerprint change.
     *  @param buildingId         the building id
     * @param floor             the floor
     * @param latLonPosterior   the latLon posterior
     * @param timestamp        the timestamp
     */
    public void onFingerprintChange(String buildingId, Floor floor, Map<LatLon,
            Double> latLonPosterior, long timestamp) {
    }
}

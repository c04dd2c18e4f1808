package com.bramerel.positioning.positioning;

/**
 * One step of inertial odometry: the heading in degrees clockwise from north and the distance
 * walked in metres. Their deviations are accepted but not kept: the positioners take both as
 * given.
 */
public class MotionMeasurement {
    private final double heading;
    private final double distance;

    public MotionMeasurement(double heading, double headingDeviation, double distance, double distanceDeviation) {
        this.heading = heading;
        this.distance = distance;
    }

    public double getHeading() {
        return heading;
    }

    /**
     * The direction of travel, which is the heading.
     */
    public double getBearing() {
        return heading;
    }

    public double getDistance() {
        return distance;
    }
}

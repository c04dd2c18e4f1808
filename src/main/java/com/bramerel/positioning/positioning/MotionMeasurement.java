package com.bramerel.positioning.positioning;

/**
 * One step of inertial odometry: the heading in degrees clockwise from north and the distance
 * walked in metres, each with its deviation.
 */
public class MotionMeasurement {
    private final double heading;
    private final double headingDeviation;
    private final double distance;
    private final double distanceDeviation;

    public MotionMeasurement(double heading, double headingDeviation, double distance, double distanceDeviation) {
        this.heading = heading;
        this.headingDeviation = headingDeviation;
        this.distance = distance;
        this.distanceDeviation = distanceDeviation;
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

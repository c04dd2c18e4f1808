package com.bramerel.positioning.positioning;

public final class GeoUtils {
    /**
     * Calculates the coordinates of a destination point based on a starting point, distance, and
     * bearing.
     *
     * @param lat0     The latitude of the starting point in degrees.
     * @param lon0     The longitude of the starting point in degrees.
     * @param distance The distance to the destination point in meters.
     * @param bearing  The bearing (direction) to the destination point in degrees, measured
     *                 clockwise from true north.
     * @return A double array containing the latitude and longitude of the destination point, in
     *         degrees.
     *         The array format is [latitude, longitude].
     */
    public static double[] destinationPoint(double lat0,
            double lon0,
            double distance,
            double bearing) {
        // Convert degrees to radians
        double bearingRad = Math.toRadians(bearing);
        double latRad = Math.toRadians(lat0);
        double lonRad = Math.toRadians(lon0);

        // Projection uses this radius while haversineDistance uses 6371008.7714 m, so a projected
        // step of d meters measures back as about 0.9989 d.
        double r = 6378136.3;
        // Angular distance along the sphere, in radians.
        double distanceRad = distance / r;

        double sinlat = Math.sin(latRad) * Math.cos(distanceRad)
                + Math.cos(latRad) * Math.sin(distanceRad) * Math.cos(bearingRad);
        double latDestRad = Math.asin(sinlat);

        double y = Math.sin(bearingRad) * Math.sin(distanceRad) * Math.cos(latRad);
        double x = Math.cos(distanceRad) - Math.sin(latRad) * Math.sin(latDestRad);
        // The result is not wrapped, so longitude can leave ±180° near the antimeridian.
        double lonDestRad = lonRad + Math.atan2(y, x);

        // Convert the destination point coordinates from radians to degrees
        double latDest = Math.toDegrees(latDestRad);
        double lonDest = Math.toDegrees(lonDestRad);

        return new double[]{latDest, lonDest};
    }

    /**
     * Calculates the Haversine distance between two points on the Earth's surface, given their
     * latitude and longitude coordinates.
     *
     * @param lat0 The latitude of the first point in degrees.
     * @param lon0 The longitude of the first point in degrees.
     * @param lat1 The latitude of the second point in degrees.
     * @param lon1 The longitude of the second point in degrees.
     * @return The Haversine distance between the two points in meters.
     */
    public static double haversineDistance(double lat0,
            double lon0,
            double lat1,
            double lon1) {
        final double R = 6371008.7714; // mean Earth radius in meters
        // The sign of the difference does not matter because it is only used squared.
        double dLat = Math.toRadians(lat0) - Math.toRadians(lat1);
        double dLon = Math.toRadians(lon0 - lon1);
        lat0 = Math.toRadians(lat0);
        lat1 = Math.toRadians(lat1);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat0) * Math.cos(lat1)
                        * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));

        return R * c; // meters
    }

    /**
     * Converts a distance in meters to an equivalent distance in degrees, using the Earth's circumference.
     *
     * @param distance The distance in meters.
     * @return The equivalent distance in degrees.
     */
    public static double metersToDegrees(double distance) {
        // Equals 2π times the 6371008.7714 m radius used in haversineDistance. One meter is about
        // 8.99e-6 degrees.
        final double EARTH_CIRCUMFERENCE = 4.003022870437275E7;
        return distance * 360 / EARTH_CIRCUMFERENCE;
    }
}

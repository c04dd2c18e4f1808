/*
 * Stand-in for Google Play services' location request (see FusedLocationProviderClient). Only the
 * interval reaches the GPS provider: it has one accuracy and no fastest interval.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public void setPriority(int priority) {
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setFastestInterval(long fastestInterval) {
    }

    public long getInterval() {
        return interval;
    }
}

/*
 * Extends the platform Location with a venue id, a floor and its own accuracy field; time,
 * latitude and longitude live in the parent, and every instance uses the same provider name.
 */
package com.bramerel.positioning.positioning;

import android.location.Location;

public class IndoorLocation extends Location {
    public Floor floorInfo;
    public String venueId;
    public float accuracy;

    public IndoorLocation() {
        super("BRAMEREL");
    }

    public IndoorLocation(String venueId, Floor floorInfo, double latitude, double longitude, long timestamp, float accuracy) {
        super("BRAMEREL");
        this.venueId = venueId;
        this.floorInfo = floorInfo;
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setTime(timestamp);
        this.accuracy = accuracy;
    }

    public long getTimestamp(){
        return super.getTime();
    }

    @Override
    public boolean hasAccuracy() {
        return true;
    }

    public String getVenueId() {
        return this.venueId;
    }

    public Floor getFloorInfo() {
        return this.floorInfo;
    }

    @Override
    public float getAccuracy() {
        return accuracy;
    }

    public void setFloorInfo(Floor floorInfo) {
        this.floorInfo = floorInfo;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}

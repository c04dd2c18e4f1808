/*
 * An Android Location extended with a building id, a floor and its own accuracy value, built empty
 * and filled by the location mapper or set in full by the six-argument constructor.
 */
package com.bramerel.positioning.positioning.api;

import android.location.Location;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BramerelLocation extends Location {
    private String buildingId;
    private BramerelFloor bramerelFloor;

    /**
     * Lombok's getAccuracy and setAccuracy for this field override Location's own, so the value is
     * kept here.
     */
    private float accuracy;

    public BramerelLocation() {
        // The provider name starts as BRAMEREL. The mapper then overwrites it with the source
        // location's provider.
        super("BRAMEREL");
    }

    public BramerelLocation(String buildingId, BramerelFloor bramerelFloor, double latitude, double longitude, long timeStamp, float accuracy) {
        super("BRAMEREL");
        this.buildingId = buildingId;
        this.bramerelFloor = bramerelFloor;
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setTime(timeStamp);
        this.accuracy = accuracy;
    }
}

/*
 * Carries out LocationDataMapper field by field. Floors map both ways, each with a null input
 * returning null. An IndoorLocation is copied into a new BramerelLocation, which gets its floor
 * from mapToBramerelFloor plus provider, times, coordinates and whichever optional values the
 * source has.
 */
package com.bramerel.positioning.positioning.core;

import com.bramerel.positioning.positioning.Floor;
import com.bramerel.positioning.positioning.IndoorLocation;
import com.bramerel.positioning.positioning.api.BramerelFloor;
import com.bramerel.positioning.positioning.api.BramerelLocation;

public class LocationDataMapperImpl implements LocationDataMapper{

    @Override
    public BramerelFloor mapToBramerelFloor(Floor floor) {
        // A null floor yields null, so a location without floor info maps to a null bramerelFloor.
        if ( floor == null ) {
            return null;
        }

        BramerelFloor bramerelFloor = new BramerelFloor();

        // The building id goes into BramerelFloor.id. Because BramerelFloor equality uses id alone,
        // mapped floors of one building compare equal.
        bramerelFloor.setId( floor.getBuildingId() );
        bramerelFloor.setOrdinal( floor.getFloor() );
        bramerelFloor.setCode( floor.getFloorName() );

        return bramerelFloor;
    }

    @Override
    public BramerelLocation mapToBramerelLocation(IndoorLocation innerBramerelLocation) {
        if ( innerBramerelLocation == null ) {
            return null;
        }

        BramerelLocation bramerelLocation = new BramerelLocation();

        // A null floor info yields a null bramerelFloor rather than an empty floor.
        bramerelLocation.setBramerelFloor( mapToBramerelFloor( innerBramerelLocation.getFloorInfo() ) );
        bramerelLocation.setProvider( innerBramerelLocation.getProvider() );
        bramerelLocation.setTime( innerBramerelLocation.getTime() );
        bramerelLocation.setElapsedRealtimeNanos( innerBramerelLocation.getElapsedRealtimeNanos() );
        bramerelLocation.setLatitude( innerBramerelLocation.getLatitude() );
        bramerelLocation.setLongitude( innerBramerelLocation.getLongitude() );
        // Altitude, speed and bearing are copied only when present, so the new location reports
        // them as present only if the source did.
        if ( innerBramerelLocation.hasAltitude() ) {
            bramerelLocation.setAltitude( innerBramerelLocation.getAltitude() );
        }
        if ( innerBramerelLocation.hasSpeed() ) {
            bramerelLocation.setSpeed( innerBramerelLocation.getSpeed() );
        }
        if ( innerBramerelLocation.hasBearing() ) {
            bramerelLocation.setBearing( innerBramerelLocation.getBearing() );
        }
        bramerelLocation.setExtras( innerBramerelLocation.getExtras() );
        // The venue id becomes buildingId; the service treats a null venue id as a fix for the GPS
        // source.
        bramerelLocation.setBuildingId( innerBramerelLocation.getVenueId() );
        // Without source accuracy the field keeps its default of 0.
        if ( innerBramerelLocation.hasAccuracy() ) {
            bramerelLocation.setAccuracy( innerBramerelLocation.getAccuracy() );
        }

        return bramerelLocation;
    }

    @Override
    public Floor mapToFloor(BramerelFloor bramerelFloor) {
        // A null public floor maps back to null rather than to an empty Floor.
        if ( bramerelFloor == null ) {
            return null;
        }

        Floor floor = new Floor();

        // This is the inverse of mapToBramerelFloor: id goes back to buildingId, ordinal to floor,
        // code to floorName.
        floor.setBuildingId( bramerelFloor.getId() );
        floor.setFloor( bramerelFloor.getOrdinal() );
        floor.setFloorName( bramerelFloor.getCode() );

        return floor;
    }
}

/*
 * Converts between the location model and the three rows of the location cache: a building id
 * becomes a building row, a Floor becomes a floor row and back, and an IndoorLocation becomes a
 * latitude/longitude row. Every method returns null for a null argument instead of building an
 * empty row, so a missing building or floor yields no row at all.
 */
package com.bramerel.positioning.utils.cache;

import com.bramerel.positioning.positioning.CurrentBuildingEntity;
import com.bramerel.positioning.positioning.CurrentFloorEntity;
import com.bramerel.positioning.positioning.CurrentLatLonEntity;
import com.bramerel.positioning.positioning.Floor;
import com.bramerel.positioning.positioning.IndoorLocation;

/**
 * Maps the cached location to its rows and back, pairing the fields as LocationDataMapperImpl
 * does.
 */
public class DBDataMapper {

    /**
     * The class holds no field besides this one, so the single shared instance serves every
     * caller.
     */
    public static final DBDataMapper INSTANCE = new DBDataMapper();

    public CurrentBuildingEntity mapToBuildingEntity(String buildingId) {
        if ( buildingId == null ) {
            return null;
        }

        CurrentBuildingEntity currentBuildingEntity = new CurrentBuildingEntity();

        currentBuildingEntity.setBuildingId( buildingId );

        return currentBuildingEntity;
    }

    public CurrentFloorEntity mapToFloorEntity(Floor floor) {
        if ( floor == null ) {
            return null;
        }

        CurrentFloorEntity currentFloorEntity = new CurrentFloorEntity();

        currentFloorEntity.setBuildingId( floor.getBuildingId() );
        // The names cross here. The row's floorNumber takes Floor.getFloor and its floorId takes
        // the floor name, so a floor named "2F" is stored with floorId "2F", which is what
        // PositioningClientTest reads back.
        currentFloorEntity.setFloorNumber( floor.getFloor() );
        currentFloorEntity.setFloorId( floor.getFloorName() );

        return currentFloorEntity;
    }

    public CurrentLatLonEntity mapToLocationEntity(IndoorLocation indoorLocation) {
        if ( indoorLocation == null ) {
            return null;
        }

        CurrentLatLonEntity currentLatLonEntity = new CurrentLatLonEntity();

        // Only time, position and accuracy go into this row; the venue and the floor of the
        // location are not copied.
        currentLatLonEntity.setTimestamp( indoorLocation.getTime() );
        currentLatLonEntity.setLatitude( indoorLocation.getLatitude() );
        currentLatLonEntity.setLongitude( indoorLocation.getLongitude() );
        currentLatLonEntity.setAccuracy( indoorLocation.getAccuracy() );

        return currentLatLonEntity;
    }

    public Floor mapToFloor(CurrentFloorEntity currentFloorEntity) {
        if ( currentFloorEntity == null ) {
            return null;
        }

        Floor floor = new Floor();

        // The inverse of mapToFloorEntity.
        floor.setBuildingId( currentFloorEntity.getBuildingId() );
        floor.setFloor( currentFloorEntity.getFloorNumber() );
        floor.setFloorName( currentFloorEntity.getFloorId() );

        return floor;
    }
}

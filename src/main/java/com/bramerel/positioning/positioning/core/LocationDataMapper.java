/*
 * MapStruct mapper between the engine's Floor and IndoorLocation types and the public
 * BramerelFloor and BramerelLocation types, reached through INSTANCE.
 */
package com.bramerel.positioning.positioning.core;

import com.bramerel.positioning.positioning.Floor;
import com.bramerel.positioning.positioning.IndoorLocation;
import com.bramerel.positioning.positioning.api.BramerelFloor;
import com.bramerel.positioning.positioning.api.BramerelLocation;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface LocationDataMapper {

    /**
     * Mappers.getMapper loads the class named after this interface with the Impl suffix, here
     * LocationDataMapperImpl.
     */
    LocationDataMapper INSTANCE = Mappers.getMapper(LocationDataMapper.class);

    /**
     * The field pairs are not names in common; the implementation maps buildingId to id, floor to
     * ordinal and floorName to code.
     */
    BramerelFloor mapToBramerelFloor(Floor floor);

    @Mappings({
            // floor is renamed to bramerelFloor. The four accuracy and uncertainty fields of
            // Location listed below are skipped and stay unset.
            @Mapping(target = "bramerelFloor", source = "floor"),
            @Mapping(target = "elapsedRealtimeUncertaintyNanos", ignore = true),
            @Mapping(target = "bearingAccuracyDegrees", ignore = true),
            @Mapping(target = "speedAccuracyMetersPerSecond", ignore = true),
            @Mapping(target = "verticalAccuracyMeters", ignore = true)
    })
    BramerelLocation mapToBramerelLocation(IndoorLocation innerBramerelLocation);

    /**
     * Inverse of mapToBramerelFloor, used when a public floor is handed back to the engine.
     */
    Floor mapToFloor(BramerelFloor bramerelFloor);

}

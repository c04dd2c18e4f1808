/*
 * Room data access for four single-row tables holding the current building, floor,
 * latitude/longitude and last Wi-Fi scan timestamp, each read back by uid 1.
 */
package com.bramerel.positioning.positioning;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface PositioningDao {
    // CurrentBuilding
    @Query("SELECT * FROM current_building_table WHERE uid = 1")
    CurrentBuildingEntity getCurrentBuilding();

    /**
     * REPLACE overwrites a row with the same primary key, so inserting an entity with uid 1
     * updates the value getCurrentBuilding reads.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCurrentBuilding(CurrentBuildingEntity currentBuildingEntity);

    /**
     * Removes every row, after which getCurrentBuilding returns null.
     */
    @Query("DELETE FROM current_building_table")
    void deleteCurrentBuilding();

    // CurrentFloor
    @Query("SELECT * FROM current_floor_table WHERE uid = 1")
    CurrentFloorEntity getCurrentFloor();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCurrentFloor(CurrentFloorEntity currentBuildingEntity);

    @Query("DELETE FROM current_floor_table")
    void deleteCurrentFloor();

    // CurrentLatLon
    @Query("SELECT * FROM current_latlon_table WHERE uid = 1")
    CurrentLatLonEntity getCurrentLatLon();

    /**
     * Latitude/longitude and the scan timestamp have no delete method; they are only overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCurrentLatLon(CurrentLatLonEntity currentBuildingEntity);

    // LastScanWifiTimestamp
    @Query("SELECT * FROM last_scan_wifi_timestamp_table WHERE uid = 1")
    LastScanWifiEntity getLastScanWifiTimestamp();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLastScanWifiTimestamp(LastScanWifiEntity lastScanWifiEntity);
}

/*
 * Room entity for the user's current building, floor code and floor ordinal; uid is always 1, so
 * the primary key allows only one such row in the table.
 */
package com.bramerel.positioning.positioning;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Entity mapping the current floor that the user is on to the database.
 */
@Entity(tableName = "current_floor_table")
public class CurrentFloorEntity {
    @PrimaryKey
    @ColumnInfo(name = "uid")
    public int rowId = 1;

    /**
     * The fields are stored under the column names id, code and ordinal, and queries must use
     * those names rather than the field names.
     */
    @ColumnInfo(name = "id")
    public String buildingId;

    @ColumnInfo(name = "code")
    public String floorId;

    @ColumnInfo(name = "ordinal")
    public int floorNumber;

    public String getBuildingId() {
        return buildingId;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public String getFloorId() {return floorId;}

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public void setFloorNumber(int floorNumber) {
        this.floorNumber = floorNumber;
    }

    public void setFloorId(String floorId) {this.floorId = floorId;}
}

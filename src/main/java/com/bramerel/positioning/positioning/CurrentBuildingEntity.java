package com.bramerel.positioning.positioning;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Entity mapping the current building that the user is in to the database.
 */
@Entity(tableName = "current_building_table")
public class CurrentBuildingEntity {
    /**
     * Every entity uses key 1, so the table holds at most one row, the current building.
     */
    @PrimaryKey
    @ColumnInfo(name = "uid")
    public int rowId = 1;

    public String buildingId;

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }
}

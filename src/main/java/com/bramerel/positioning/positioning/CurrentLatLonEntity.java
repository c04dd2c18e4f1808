/*
 * Room row that caches one location fix: when it was taken, its latitude and longitude, and an
 * accuracy value, all read and written through plain getters and setters.
 */
package com.bramerel.positioning.positioning;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * CacheDatabase lists this class among its entities, so this table lives in the
 * bramerel_positioning_cache.db file that it builds.
 */
@Entity(tableName = "current_latlon_table")
public class CurrentLatLonEntity {
    /**
     * Every instance has key 1, so the table holds at most one row.
     */
    @PrimaryKey
    @ColumnInfo(name = "uid")
    public int key = 1;
    public long timestamp;
    public double latitude;
    public double longitude;
    public float accuracy;

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}

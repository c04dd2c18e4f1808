/*
 * Room entity for the last Wi-Fi scan time. The primary key is fixed at 1, so each instance maps
 * to the same single row.
 */
package com.bramerel.positioning.positioning;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "last_scan_wifi_timestamp_table")
public class LastScanWifiEntity {
    @PrimaryKey
    @ColumnInfo(name = "uid")
    public int key = 1;
    public long timestamp;

    public LastScanWifiEntity(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

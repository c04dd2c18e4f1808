/*
 * Room database behind the positioning cache, with tables for the current building, floor,
 * location and last Wi-Fi scan time. getInstance builds it lazily under a class lock. getCacheDao
 * creates one PositioningDaoImpl bound to this database and reuses it afterwards.
 */
package com.bramerel.positioning.utils.cache;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.bramerel.positioning.positioning.CurrentBuildingEntity;
import com.bramerel.positioning.positioning.CurrentFloorEntity;
import com.bramerel.positioning.positioning.CurrentLatLonEntity;
import com.bramerel.positioning.positioning.LastScanWifiEntity;
import com.bramerel.positioning.positioning.PositioningDao;
import com.bramerel.positioning.positioning.PositioningDaoImpl;

/**
 * Cache of the last location and the last Wi-Fi scan time, one per process. Its callers run on
 * the main thread, so queries are allowed there.
 */
@Database(entities = {CurrentBuildingEntity.class, CurrentFloorEntity.class, CurrentLatLonEntity.class, LastScanWifiEntity.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {

    // The lint warning about a static field holding a Context is silenced; the builder receives
    // the application context, not the caller's.
    @SuppressLint("StaticFieldLeak")
    public static CacheDatabase instance;

    // Created by the first getCacheDao call and returned by every later one.
    public PositioningDao cacheDao;

    public static CacheDatabase getInstance(Context context) {
        // The outer check avoids locking once built, and the inner check keeps a thread that
        // waited on the lock from building a second instance.
        if (instance == null) {
            synchronized (CacheDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, "bramerel_positioning_cache.db")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        // The context from the first call is the one used; contexts passed later are ignored.
        return instance;
    }

    // Synchronized on this database, so concurrent first calls create only one DAO.
    public synchronized PositioningDao getCacheDao() {
        if (cacheDao == null) {
            cacheDao = new PositioningDaoImpl(this);
        }
        return cacheDao;
    }
}

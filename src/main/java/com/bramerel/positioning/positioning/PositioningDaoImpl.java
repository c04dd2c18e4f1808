/*
 * Stores and reads the current building, floor, latitude/longitude fix and last Wi-Fi scan
 * timestamp in four SQLite tables through Room. Each insert runs in its own transaction and uses
 * INSERT OR REPLACE, so writing an entity whose uid already exists overwrites that row instead of
 * failing. Each getter reads only the row whose uid is 1 and returns null when that row is absent,
 * so stored state is visible only if it was written with that key. The two delete methods empty
 * the building and floor tables whole, whatever uids they hold.
 */
package com.bramerel.positioning.positioning;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PositioningDaoImpl implements PositioningDao {
  /**
   * Database behind every adapter and statement below; each method first asserts it is not inside
   * a suspending transaction, because these calls block the calling thread.
   */
  public final RoomDatabase __db;

  /**
   * Compiled once here and reused by insertCurrentBuilding; the constructor wires up all adapters,
   * so every insert method relies on these fields being set.
   */
  public final EntityInsertionAdapter<CurrentBuildingEntity> __insertionAdapterOfCurrentBuildingEntity;

  public final EntityInsertionAdapter<CurrentFloorEntity> __insertionAdapterOfCurrentFloorEntity;

  public final EntityInsertionAdapter<CurrentLatLonEntity> __insertionAdapterOfCurrentLatLonEntity;

  public final EntityInsertionAdapter<LastScanWifiEntity> __insertionAdapterOfLastScanWifiEntity;

  /**
   * Shared DELETE statements are handed out by acquire and returned by release, so one compiled
   * statement is reused across calls instead of being compiled each time.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteCurrentBuilding;

  public final SharedSQLiteStatement __preparedStmtOfDeleteCurrentFloor;

  public PositioningDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCurrentBuildingEntity = new EntityInsertionAdapter<CurrentBuildingEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `current_building_table` (`uid`,`buildingId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CurrentBuildingEntity entity) {
        // The uid column takes rowId; with OR REPLACE, inserting again with the same rowId
        // replaces the earlier buildingId, e.g. rowId 1 written twice leaves one row.
        statement.bindLong(1, entity.rowId);
        // Null needs bindNull here, because bindString does not accept null on Android statements.
        if (entity.buildingId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.buildingId);
        }
      }
    };
    this.__insertionAdapterOfCurrentFloorEntity = new EntityInsertionAdapter<CurrentFloorEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `current_floor_table` (`uid`,`id`,`ordinal`,`code`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CurrentFloorEntity entity) {
        statement.bindLong(1, entity.rowId);
        if (entity.buildingId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.buildingId);
        }
        statement.bindLong(3, entity.floorNumber);
        if (entity.floorId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.floorId);
        }
      }
    };
    this.__insertionAdapterOfCurrentLatLonEntity = new EntityInsertionAdapter<CurrentLatLonEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `current_latlon_table` (`uid`,`timestamp`,`latitude`,`longitude`,`accuracy`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CurrentLatLonEntity entity) {
        // The latitude/longitude entity keys its row by the field key, not rowId, and binds it to
        // the uid column.
        statement.bindLong(1, entity.key);
        statement.bindLong(2, entity.timestamp);
        // Latitude, longitude and accuracy are all stored as SQLite REAL values through
        // bindDouble.
        statement.bindDouble(3, entity.latitude);
        statement.bindDouble(4, entity.longitude);
        statement.bindDouble(5, entity.accuracy);
      }
    };
    this.__insertionAdapterOfLastScanWifiEntity = new EntityInsertionAdapter<LastScanWifiEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `last_scan_wifi_timestamp_table` (`uid`,`timestamp`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, LastScanWifiEntity entity) {
        // As in the other tables, a repeated key replaces the previous timestamp rather than
        // adding a row.
        statement.bindLong(1, entity.key);
        statement.bindLong(2, entity.timestamp);
      }
    };
    this.__preparedStmtOfDeleteCurrentBuilding = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the building table is removed.
        final String query = "DELETE FROM current_building_table";
        return query;
      }
    };
    this.__preparedStmtOfDeleteCurrentFloor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the floor table is removed.
        final String query = "DELETE FROM current_floor_table";
        return query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM current_latlon_table";
        return query;
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String query = "DELETE FROM last_scan_wifi_timestamp_table";
        return query;
      }
    };
  }

  @Override
  public void insertCurrentBuilding(final CurrentBuildingEntity buildingEntity) {
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if setTransactionSuccessful runs; if insert throws, that call
    // is skipped and endTransaction in finally rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCurrentBuildingEntity.insert(buildingEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertCurrentFloor(final CurrentFloorEntity floorEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same commit-or-roll-back pattern as insertCurrentBuilding, applied to the floor table.
      __insertionAdapterOfCurrentFloorEntity.insert(floorEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertCurrentLatLon(final CurrentLatLonEntity latLonEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern; the whole latitude, longitude, accuracy and timestamp row is
      // replaced in one statement.
      __insertionAdapterOfCurrentLatLonEntity.insert(latLonEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLastScanWifiTimestamp(final LastScanWifiEntity lastScanWifiEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern for the Wi-Fi scan timestamp row.
      __insertionAdapterOfLastScanWifiEntity.insert(lastScanWifiEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCurrentBuilding() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally, so the shared statement goes back
    // for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCurrentBuilding.acquire();
    __db.beginTransaction();
    try {
      // Returns the deleted row count, which is discarded; an empty table simply deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCurrentBuilding.release(_stmt);
    }
  }

  @Override
  public void deleteCurrentFloor() {
    __db.assertNotSuspendingTransaction();
    // Mirrors deleteCurrentBuilding: acquire, delete inside a transaction, then end the
    // transaction before releasing the statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCurrentFloor.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCurrentFloor.release(_stmt);
    }
  }

  @Override
  public CurrentBuildingEntity getCurrentBuilding() {
    final String _sql = "SELECT * FROM current_building_table WHERE uid = 1";
    // Zero bind arguments because uid 1 is written into the SQL text; the RoomSQLiteQuery comes
    // from a pool and must be released.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false flag means the cursor is not copied into memory first, and null means no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookups throw if the table lacks a named column, before any row is read.
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfBuildingId = CursorUtil.getColumnIndexOrThrow(_cursor, "buildingId");
      final CurrentBuildingEntity _result;
      // moveToFirst is false on an empty result, giving null; otherwise only the first row is
      // mapped.
      if (_cursor.moveToFirst()) {
        _result = new CurrentBuildingEntity();
        _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.buildingId = _cursor.getString(_cursorIndexOfBuildingId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen on every path, including
      // exceptions from the column lookups.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CurrentFloorEntity getCurrentFloor() {
    // Like getCurrentBuilding, only the uid 1 row is considered and null is returned when it is
    // absent.
    final String _sql = "SELECT * FROM current_floor_table WHERE uid = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      // Despite the local name, this index points at column id, which holds buildingId; see the
      // binding in the floor adapter.
      final int _cursorIndexOfBuildingId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFloorNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ordinal");
      final int _cursorIndexOfFloorId = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final CurrentFloorEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new CurrentFloorEntity();
        _result.rowId = _cursor.getInt(_cursorIndexOfRowId);
        _result.buildingId = _cursor.getString(_cursorIndexOfBuildingId);
        // ordinal is read with getInt, so a stored value outside int range would not survive the
        // round trip unchanged.
        _result.floorNumber = _cursor.getInt(_cursorIndexOfFloorNumber);
        _result.floorId = _cursor.getString(_cursorIndexOfFloorId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CurrentLatLonEntity getCurrentLatLon() {
    // Single-row read keyed on uid 1, returning null when no fix has been stored under that key.
    final String _sql = "SELECT * FROM current_latlon_table WHERE uid = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
      final CurrentLatLonEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new CurrentLatLonEntity();
        _result.key = _cursor.getInt(_cursorIndexOfKey);
        // timestamp uses getLong so millisecond-scale values beyond int range are kept intact.
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        // accuracy was written as a double and is read back through getFloat, narrowing to float
        // precision.
        _result.accuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LastScanWifiEntity getLastScanWifiTimestamp() {
    // Returns null when no scan timestamp has been stored with uid 1.
    final String _sql = "SELECT * FROM last_scan_wifi_timestamp_table WHERE uid = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final LastScanWifiEntity _result;
      if (_cursor.moveToFirst()) {
        // LastScanWifiEntity takes its timestamp through the constructor, so the timestamp is read
        // first and key is set on the built object afterwards.
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result = new LastScanWifiEntity(_tmpTimestamp);
        _result.key = _cursor.getInt(_cursorIndexOfKey);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // As in the other getters, cursor and pooled query are released whether or not a row was
      // found.
      _cursor.close();
      _statement.release();
    }
  }
}

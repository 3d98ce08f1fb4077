/*
 * Implements the device DAO by binding entity fields to prepared SQL and mapping cursor rows back
 * into BleDevice objects. Each write goes through one of two statement adapters and runs inside a
 * transaction that is marked successful only when the adapter returns normally. Each read acquires
 * a pooled query, walks a cursor, and closes and releases both in a finally block. Every field is
 * bound as SQL NULL when null, and the last-connect date passes through Converters in both
 * directions.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.miterix.batteryguard.util.Converters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BleDeviceDao_Impl implements BleDeviceDao {
  /**
   * All statements and transactions run against this database; the constructor supplies it and it
   * is never replaced.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfBleDevice;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBleDevice;

  public BleDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBleDevice = new EntityInsertionAdapter<BleDevice>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indices 1 to 6 in bind below, so the two must change
        // together.
        return "INSERT OR REPLACE INTO `tbl_ble_device`(`id`,`device_addr`,`device_name`,`type`,`last_connect`,`uploaded`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BleDevice value) {
        // A null id binds NULL, so SQLite assigns a fresh id. Under REPLACE, a row with the same
        // address is deleted first, so re-inserting a known device without its id gives it a new
        // id.
        if (value.getRecordId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getRecordId());
        }
        if (value.getDeviceAddr() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceAddr());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceName());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getType());
        }
        // Converters turns the Date into a Long, and a null result is stored as NULL in
        // last_connect.
        final Long _tmp;
        _tmp = Converters.toTimestamp(value.getLastConnect());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        if (value.getUploaded() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getUploaded());
        }
      }
    };
    this.__updateAdapterOfBleDevice = new EntityDeletionOrUpdateAdapter<BleDevice>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: index 1 rewrites the id column and index 7 selects the row, both
        // taken from recordId. OR ABORT makes a clash with another row's unique address throw
        // instead of replacing that row.
        return "UPDATE OR ABORT `tbl_ble_device` SET `id` = ?,`device_addr` = ?,`device_name` = ?,`type` = ?,`last_connect` = ?,`uploaded` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BleDevice value) {
        if (value.getRecordId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getRecordId());
        }
        if (value.getDeviceAddr() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceAddr());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDeviceName());
        }
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getType());
        }
        final Long _tmp;
        _tmp = Converters.toTimestamp(value.getLastConnect());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        if (value.getUploaded() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getUploaded());
        }
        // With a null recordId the WHERE clause compares id to NULL, which matches no row, so
        // update returns 0.
        if (value.getRecordId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRecordId());
        }
      }
    };
  }

  @Override
  public long insert(BleDevice device) {
    // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction in the
    // finally block rolls the insert back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfBleDevice.insertAndReturnId(device);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public BleDevice findByAddress(String addr) {
    final String _sql = "SELECT * FROM tbl_ble_device WHERE device_addr = ? LIMIT 1";
    // Borrows a pooled statement with one bind slot; release in the finally block returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null address binds NULL, and because device_addr = NULL is never true in SQL, the lookup
    // then returns null.
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, addr);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before any row is read; getColumnIndexOrThrow
      // throws if a column is absent.
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceAddr = _cursor.getColumnIndexOrThrow("device_addr");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfLastConnect = _cursor.getColumnIndexOrThrow("last_connect");
      final int _cursorIndexOfUploaded = _cursor.getColumnIndexOrThrow("uploaded");
      final BleDevice _result;
      // LIMIT 1 and the unique address index together give at most one row; when there is none the
      // result is null.
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceAddr;
        _tmpDeviceAddr = _cursor.getString(_cursorIndexOfDeviceAddr);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        // Address and name go in through the constructor and the remaining columns through
        // setters, with each NULL column becoming a null field.
        _result = new BleDevice(_tmpDeviceAddr,_tmpDeviceName);
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        _result.setRecordId(_tmpRecordId);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final Date _tmpLastConnect;
        final Long _tmp;
        // The isNull check keeps a NULL column from being read as a number, so Converters receives
        // null instead.
        if (_cursor.isNull(_cursorIndexOfLastConnect)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastConnect);
        }
        _tmpLastConnect = Converters.fromTimestamp(_tmp);
        _result.setLastConnect(_tmpLastConnect);
        final Integer _tmpUploaded;
        if (_cursor.isNull(_cursorIndexOfUploaded)) {
          _tmpUploaded = null;
        } else {
          _tmpUploaded = _cursor.getInt(_cursorIndexOfUploaded);
        }
        _result.setUploaded(_tmpUploaded);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen here so both are freed even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BleDevice> getAll() {
    // DESC puts the most recently connected device first; SQLite sorts NULL as the smallest value,
    // so rows without last_connect come last.
    final String _sql = "SELECT * FROM tbl_ble_device ORDER BY last_connect DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDeviceAddr = _cursor.getColumnIndexOrThrow("device_addr");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("device_name");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfLastConnect = _cursor.getColumnIndexOrThrow("last_connect");
      final int _cursorIndexOfUploaded = _cursor.getColumnIndexOrThrow("uploaded");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<BleDevice> _result = new ArrayList<BleDevice>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BleDevice _item;
        final String _tmpDeviceAddr;
        _tmpDeviceAddr = _cursor.getString(_cursorIndexOfDeviceAddr);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        _item = new BleDevice(_tmpDeviceAddr,_tmpDeviceName);
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        _item.setRecordId(_tmpRecordId);
        final Integer _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getInt(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final Date _tmpLastConnect;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastConnect)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastConnect);
        }
        _tmpLastConnect = Converters.fromTimestamp(_tmp);
        _item.setLastConnect(_tmpLastConnect);
        final Integer _tmpUploaded;
        if (_cursor.isNull(_cursorIndexOfUploaded)) {
          _tmpUploaded = null;
        } else {
          _tmpUploaded = _cursor.getInt(_cursorIndexOfUploaded);
        }
        _item.setUploaded(_tmpUploaded);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int update(BleDevice device) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, 0 or 1 here because the WHERE clause matches
      // the primary key.
      _total +=__updateAdapterOfBleDevice.handle(device);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }
}

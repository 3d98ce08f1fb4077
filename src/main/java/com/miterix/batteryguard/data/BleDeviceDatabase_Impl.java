/*
 * Builds the open helper behind the device database. New files get tbl_ble_device with a unique
 * index on device_addr, and Room's identity hash is written to its own table. When Room asks, an
 * existing schema is compared column by column against the expected shape. One DAO is created
 * lazily and shared, and clearAllTables empties the table in a transaction, then compacts the
 * file.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database for the device table, kept by hand in the shape of LogDatabase_Impl; hands out a
 * single BleDeviceDao.
 */
public class BleDeviceDatabase_Impl extends BleDeviceDatabase {
  /**
   * Volatile so that the unlocked read in deviceDao sees a DAO fully built by another thread.
   */
  private volatile BleDeviceDao deviceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the identity hash must equal the one written to room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // All columns are nullable, as BleDevice's fields are boxed and BleDeviceDao_Impl binds NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_ble_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `device_addr` TEXT, `device_name` TEXT, `type` INTEGER, `last_connect` INTEGER, `uploaded` INTEGER)");
        // A second row with the same address breaks this index; several rows with a NULL address
        // do not, since SQLite treats NULLs as distinct here.
        _db.execSQL("CREATE UNIQUE INDEX `index_address` ON `tbl_ble_device` (`device_addr`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the hash Room checks on every open; it must equal the first hash passed to
        // RoomOpenHelper below, or opening the database fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ff34b3271dacdb4e435f06e7a256c6df\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tbl_ble_device`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the builder's callbacks once the tables are first created; the null check covers
        // the case of none being set.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker set up before the callbacks run, so
        // they can already query through it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shape: every column nullable, id at primary-key position 1, the rest at 0, no
        // foreign keys and one unique index.
        final HashMap<String, TableInfo.Column> _columnsTblBleDevice = new HashMap<String, TableInfo.Column>(6);
        _columnsTblBleDevice.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsTblBleDevice.put("device_addr", new TableInfo.Column("device_addr", "TEXT", false, 0));
        _columnsTblBleDevice.put("device_name", new TableInfo.Column("device_name", "TEXT", false, 0));
        _columnsTblBleDevice.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        _columnsTblBleDevice.put("last_connect", new TableInfo.Column("last_connect", "INTEGER", false, 0));
        _columnsTblBleDevice.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblBleDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblBleDevice = new HashSet<TableInfo.Index>(1);
        _indicesTblBleDevice.add(new TableInfo.Index("index_address", true, Arrays.asList("device_addr")));
        final TableInfo _infoTblBleDevice = new TableInfo("tbl_ble_device", _columnsTblBleDevice, _foreignKeysTblBleDevice, _indicesTblBleDevice);
        final TableInfo _existingTblBleDevice = TableInfo.read(_db, "tbl_ble_device");
        // Any mismatch in columns, index or keys after a migration stops with both shapes in the
        // message instead of opening a wrong table.
        if (! _infoTblBleDevice.equals(_existingTblBleDevice)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_ble_device(com.miterix.batteryguard.data.BleDevice).\n"
                  + " Expected:\n" + _infoTblBleDevice + "\n"
                  + " Found:\n" + _existingTblBleDevice);
        }
      }
    }, "ff34b3271dacdb4e435f06e7a256c6df", "260f29549f67b00a3ba7d941c90a6809");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only tbl_ble_device is tracked, so observers hear about writes to that table.
    return new InvalidationTracker(this, "tbl_ble_device");
  }

  @Override
  public void clearAllTables() {
    // Room refuses this call on the main thread, because it blocks on the delete and the VACUUM.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tbl_ble_device`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint moves the deletion from the WAL into the main file; VACUUM cannot run
      // inside a transaction, so it is skipped while an outer one is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BleDeviceDao deviceDao() {
    // Fast path once the DAO exists; the locked recheck makes sure that concurrent first calls
    // create only one.
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new BleDeviceDao_Impl(this);
        }
        return deviceDao;
      }
    }
  }
}

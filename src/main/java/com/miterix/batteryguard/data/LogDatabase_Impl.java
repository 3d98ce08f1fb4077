/*
 * Builds the database that holds the charge record, battery log and event tables. It gives Room
 * the SQL to create and drop them, a check that an opened database matches the expected schema,
 * and the list of tables whose changes observers hear about. createOpenHelper wires these
 * callbacks into the configured SQLite helper factory, which invokes them as the database is
 * created, migrated and opened. The one DAO is made on first request and shared afterwards, and
 * clearAllTables empties all three tables.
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

public class LogDatabase_Impl extends LogDatabase {
  /**
   * Volatile so a DAO published under the lock in getLogDao is seen fully built by threads that
   * read it without locking.
   */
  private volatile LogDao logDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to the delegate is the schema version, and the first string after the delegate
    // must equal the value createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column here except tbl_log_battery_info.timestamp is NOT NULL, and these flags
        // must agree with the ones checked in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_charge_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `year` INTEGER NOT NULL, `month` INTEGER NOT NULL, `day` INTEGER NOT NULL, `status` INTEGER NOT NULL, `start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `start_level` INTEGER NOT NULL, `end_level` INTEGER NOT NULL, `extra` INTEGER NOT NULL)");
        _db.execSQL("CREATE  INDEX `index_charge_record_date` ON `tbl_charge_record` (`year`, `month`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_log_battery_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `state` INTEGER NOT NULL, `percent` INTEGER NOT NULL, `temprature` INTEGER NOT NULL, `voltage` INTEGER NOT NULL, `timestamp` INTEGER)");
        _db.execSQL("CREATE  INDEX `index_log_time` ON `tbl_log_battery_info` (`timestamp`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_log_event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category` INTEGER NOT NULL, `status` INTEGER NOT NULL, `charge` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"166d94f60371195c3fb522052de0feb8\")");
      }

      // Drops the three data tables only; room_master_table is left in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tbl_charge_record`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_log_battery_info`");
        _db.execSQL("DROP TABLE IF EXISTS `tbl_log_event`");
      }

      // Passes the new database to every registered callback, and the loop is skipped when
      // mCallbacks is null.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the callbacks run, so each
        // callback's onOpen already sees both in place.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Compares each table as described here with what TableInfo.read finds on disk: columns with
      // type, NOT NULL flag and primary key position, plus foreign keys and indices. Any
      // difference throws IllegalStateException and the open fails.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTblChargeRecord = new HashMap<String, TableInfo.Column>(10);
        _columnsTblChargeRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTblChargeRecord.put("year", new TableInfo.Column("year", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("month", new TableInfo.Column("month", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("day", new TableInfo.Column("day", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("start_level", new TableInfo.Column("start_level", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("end_level", new TableInfo.Column("end_level", "INTEGER", true, 0));
        _columnsTblChargeRecord.put("extra", new TableInfo.Column("extra", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblChargeRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblChargeRecord = new HashSet<TableInfo.Index>(1);
        _indicesTblChargeRecord.add(new TableInfo.Index("index_charge_record_date", false, Arrays.asList("year", "month")));
        final TableInfo _infoTblChargeRecord = new TableInfo("tbl_charge_record", _columnsTblChargeRecord, _foreignKeysTblChargeRecord, _indicesTblChargeRecord);
        final TableInfo _existingTblChargeRecord = TableInfo.read(_db, "tbl_charge_record");
        if (! _infoTblChargeRecord.equals(_existingTblChargeRecord)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_charge_record(com.miterix.batteryguard.data.ChargeRecord).\n"
                  + " Expected:\n" + _infoTblChargeRecord + "\n"
                  + " Found:\n" + _existingTblChargeRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsTblLogBatteryInfo = new HashMap<String, TableInfo.Column>(6);
        _columnsTblLogBatteryInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTblLogBatteryInfo.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsTblLogBatteryInfo.put("percent", new TableInfo.Column("percent", "INTEGER", true, 0));
        _columnsTblLogBatteryInfo.put("temprature", new TableInfo.Column("temprature", "INTEGER", true, 0));
        _columnsTblLogBatteryInfo.put("voltage", new TableInfo.Column("voltage", "INTEGER", true, 0));
        // false marks timestamp as nullable, matching its CREATE statement without NOT NULL.
        _columnsTblLogBatteryInfo.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblLogBatteryInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblLogBatteryInfo = new HashSet<TableInfo.Index>(1);
        _indicesTblLogBatteryInfo.add(new TableInfo.Index("index_log_time", false, Arrays.asList("timestamp")));
        final TableInfo _infoTblLogBatteryInfo = new TableInfo("tbl_log_battery_info", _columnsTblLogBatteryInfo, _foreignKeysTblLogBatteryInfo, _indicesTblLogBatteryInfo);
        final TableInfo _existingTblLogBatteryInfo = TableInfo.read(_db, "tbl_log_battery_info");
        if (! _infoTblLogBatteryInfo.equals(_existingTblLogBatteryInfo)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_log_battery_info(com.miterix.batteryguard.data.LogBatteryInfo).\n"
                  + " Expected:\n" + _infoTblLogBatteryInfo + "\n"
                  + " Found:\n" + _existingTblLogBatteryInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsTblLogEvent = new HashMap<String, TableInfo.Column>(5);
        _columnsTblLogEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTblLogEvent.put("category", new TableInfo.Column("category", "INTEGER", true, 0));
        _columnsTblLogEvent.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsTblLogEvent.put("charge", new TableInfo.Column("charge", "INTEGER", true, 0));
        _columnsTblLogEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblLogEvent = new HashSet<TableInfo.ForeignKey>(0);
        // The expected index set for tbl_log_event is empty, so any index found on disk for that
        // table fails the check.
        final HashSet<TableInfo.Index> _indicesTblLogEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblLogEvent = new TableInfo("tbl_log_event", _columnsTblLogEvent, _foreignKeysTblLogEvent, _indicesTblLogEvent);
        final TableInfo _existingTblLogEvent = TableInfo.read(_db, "tbl_log_event");
        if (! _infoTblLogEvent.equals(_existingTblLogEvent)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_log_event(com.miterix.batteryguard.data.DeviceLogEntry).\n"
                  + " Expected:\n" + _infoTblLogEvent + "\n"
                  + " Found:\n" + _existingTblLogEvent);
        }
      }
    }, "166d94f60371195c3fb522052de0feb8", "bb64a74646993b0894bef3178408f439");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory creates the helper, taking the file name and callback from the
    // builder above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these three tables are tracked, so observers get change notices for these tables alone.
    return new InvalidationTracker(this, "tbl_charge_record","tbl_log_battery_info","tbl_log_event");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and VACUUM below do blocking disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tbl_charge_record`");
      _db.execSQL("DELETE FROM `tbl_log_battery_info`");
      _db.execSQL("DELETE FROM `tbl_log_event`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LogDao getLogDao() {
    // Once the DAO exists, this path reads the volatile field without taking the lock.
    if (logDao != null) {
      return logDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so two threads that both passed the first check create only
        // one DAO.
        if(logDao == null) {
          logDao = new BatteryLogDaoImpl(this);
        }
        return logDao;
      }
    }
  }
}

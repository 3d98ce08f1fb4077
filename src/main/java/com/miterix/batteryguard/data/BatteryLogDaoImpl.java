/*
 * Writes three Room tables by hand (battery snapshots, device events and charge records) and reads
 * the newest rows of the first two. Each table has an EntityInsertionAdapter, built once in the
 * constructor, that holds its INSERT statement and a bind method copying getters into positional
 * parameters. Each insert overload runs its adapter inside its own transaction and returns the new
 * row id. Each read method acquires a pooled RoomSQLiteQuery, maps at most one row into an entity,
 * and closes the cursor and releases the query in finally.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.miterix.batteryguard.util.Converters;

import java.util.Date;

/**
 * 负责日志插入，主键自增
 */
public class BatteryLogDaoImpl implements LogDao {
    private final RoomDatabase database;

    /**
     * Each adapter is tied to the database given to the constructor and reused for every insert of
     * its entity type.
     */
    private final EntityInsertionAdapter batteryInfoInserter;
    private final EntityInsertionAdapter eventInserter;
    private final EntityInsertionAdapter chargeRecordInserter;

    public BatteryLogDaoImpl(final RoomDatabase database) {
        this.database = database;

        this.batteryInfoInserter = new EntityInsertionAdapter<LogBatteryInfo>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends an id of 0 as NULL, so the database assigns the key, while a
                // non-zero id is inserted as given. With OR ABORT, a conflicting row fails the
                // statement with an exception.
                return "INSERT OR ABORT INTO `tbl_log_battery_info`" +
                        "(`id`,`state`,`percent`,`temprature`,`voltage`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, LogBatteryInfo info) {
                // Parameter positions follow the column list in createQuery: id, state, percent,
                // temprature, voltage, timestamp.
                statement.bindLong(1, info.getId());
                statement.bindLong(2, info.getState());
                statement.bindLong(3, info.getPercent());
                // Fills the column spelled temprature; getLatestBatteryInfo looks the column up by
                // the same spelling, so both must change together.
                statement.bindLong(4, info.getTemperature());
                statement.bindLong(5, info.getVoltage());
                // The Date goes through Converters.toTimestamp, and a null result is bound as SQL
                // NULL rather than as a number.
                Long _tmp = Converters.toTimestamp(info.getTimestamp());
                if (_tmp == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp);
                }
            }
        };
        this.eventInserter = new EntityInsertionAdapter<DeviceLogEntry>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `tbl_log_event`" +
                        "(`id`,`category`,`status`,`charge`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, DeviceLogEntry value) {
                // Positions match id, category, status, charge and timestamp; the timestamp is
                // already a long, so no converter is used.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getCategory());
                statement.bindLong(3, value.getStatus());
                statement.bindLong(4, value.getCharge());
                statement.bindLong(5, value.getTimestamp());
            }
        };
        this.chargeRecordInserter = new EntityInsertionAdapter<ChargeRecord>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `tbl_charge_record`" +
                        "(`id`,`year`,`month`,`day`,`status`,`start_time`,`end_time`," +
                        "`start_level`,`end_level`,`extra`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChargeRecord value) {
                // Ten positions in createQuery order, with year, month and day stored as separate
                // columns beside the start and end times and levels.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, value.getYear());
                statement.bindLong(3, value.getMonth());
                statement.bindLong(4, value.getDay());
                statement.bindLong(5, value.getStatus());
                statement.bindLong(6, value.getStartTime());
                statement.bindLong(7, value.getEndTime());
                statement.bindLong(8, value.getStartLevel());
                statement.bindLong(9, value.getEndLevel());
                statement.bindLong(10, value.getExtra());
            }
        };
    }

    @Override
    public long insert(LogBatteryInfo logBatteryInfo) {
        long id;
        // If insertAndReturnId throws, setTransactionSuccessful is skipped, endTransaction in
        // finally rolls back, and the exception reaches the caller.
        this.database.beginTransaction();
        try {
            // Returns the row id of the inserted row.
            id = this.batteryInfoInserter.insertAndReturnId(logBatteryInfo);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    @Override
    public long insert(ChargeRecord chargeRecord) {
        long id;
        // Same transaction pattern as the battery-info insert, using the charge-record adapter.
        this.database.beginTransaction();
        try {
            id = this.chargeRecordInserter.insertAndReturnId(chargeRecord);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    @Override
    public long insert(DeviceLogEntry eventLog) {
        long id;
        this.database.beginTransaction();
        try {
            // Same transaction pattern, using the event adapter.
            id = this.eventInserter.insertAndReturnId(eventLog);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    @Override
    public LogBatteryInfo getLatestBatteryInfo() {
        LogBatteryInfo    entry   = null;
        //noinspection unchecked
        final RoomSQLiteQuery _statement = RoomSQLiteQuery
                .acquire("SELECT * FROM tbl_log_battery_info ORDER BY timestamp DESC LIMIT 1", 0);
        // The query has no parameters, hence argument count 0. acquire draws from a shared pool,
        // and release in finally gives the object back.
        final Cursor cursor = this.database.query(_statement);
        try {
            // Column indexes are resolved once by name. A missing column makes
            // getColumnIndexOrThrow throw before any row is read, and the cursor is still closed.
            final int columnId = cursor.getColumnIndexOrThrow("id");
            final int columnState = cursor.getColumnIndexOrThrow("state");
            final int columnPercent = cursor.getColumnIndexOrThrow("percent");
            final int columnTemperature = cursor.getColumnIndexOrThrow("temprature");
            final int columnVoltage = cursor.getColumnIndexOrThrow("voltage");
            final int columnTimestamp = cursor.getColumnIndexOrThrow("timestamp");
            // An empty table leaves moveToFirst false and the method returns null; otherwise only
            // the row with the largest timestamp is mapped.
            if (cursor.moveToFirst()) {
                final int state = cursor.getInt(columnState);
                final int percent = cursor.getInt(columnPercent);
                final int temperature = cursor.getInt(columnTemperature);
                final int voltage = cursor.getInt(columnVoltage);
                // A NULL timestamp column is passed to Converters.fromTimestamp as null instead of
                // being read as a number.
                final Date timestamp = Converters.fromTimestamp(cursor.isNull(columnTimestamp) ? null : cursor
                        .getLong(columnTimestamp));
                entry = new LogBatteryInfo(state, percent, temperature, voltage, timestamp);
                // The id is not a constructor argument, so it is set after construction.
                entry.setId(cursor.getLong(columnId));
            }
        } finally {
            cursor.close();
            _statement.release();
        }
        return entry;
    }

    @Override
    public DeviceLogEntry getLatestEventByCategory(int category) {
        DeviceLogEntry    entry   = null;
        //noinspection unchecked
        final RoomSQLiteQuery _statement = RoomSQLiteQuery
                .acquire("SELECT * FROM tbl_log_event WHERE category = ? ORDER BY timestamp DESC LIMIT 1", 1);
        // One placeholder, so the argument count is 1 and the category binds at position 1.
        _statement.bindLong(1, category);
        final Cursor cursor = this.database.query(_statement);
        try {
            final int columnId = cursor.getColumnIndexOrThrow("id");
            final int columnCategory = cursor.getColumnIndexOrThrow("category");
            final int columnStatus = cursor.getColumnIndexOrThrow("status");
            final int columnCharge = cursor.getColumnIndexOrThrow("charge");
            final int columnTimestamp = cursor.getColumnIndexOrThrow("timestamp");
            // Returns null when no event has this category; otherwise the newest one by timestamp.
            if (cursor.moveToFirst()) {
                final int catagory = cursor.getInt(columnCategory);
                final int status = cursor.getInt(columnStatus);
                final int charge = cursor.getInt(columnCharge);
                // Read as a raw long, whereas the battery-info table converts its timestamp to a
                // Date.
                final long timestamp = cursor.getLong(columnTimestamp);
                entry = new DeviceLogEntry(catagory, status, charge, timestamp);
                entry.setId(cursor.getLong(columnId));
            }
        } finally {
            cursor.close();
            _statement.release();
        }
        return entry;
    }

    @Override
    public DeviceLogEntry getLatestEventByCategoryAndStatus(int category, int statusA, int statusB) {
        DeviceLogEntry    entry   = null;
        //noinspection unchecked
        final RoomSQLiteQuery _statement = RoomSQLiteQuery
                .acquire("SELECT * FROM tbl_log_event WHERE category = ? AND (status = ? OR status = ?) " +
                        " ORDER BY timestamp DESC LIMIT 1", 3);

        // Matches events of one category whose status equals either given value; passing the same
        // status twice filters on that single status. Three placeholders give the argument count
        // of 3.
        _statement.bindLong(1, category);
        _statement.bindLong(2, statusA);
        _statement.bindLong(3, statusB);
        final Cursor cursor = this.database.query(_statement);
        try {
            final int columnId = cursor.getColumnIndexOrThrow("id");
            final int columnCategory = cursor.getColumnIndexOrThrow("category");
            final int columnStatus = cursor.getColumnIndexOrThrow("status");
            final int columnCharge = cursor.getColumnIndexOrThrow("charge");
            final int columnTimestamp = cursor.getColumnIndexOrThrow("timestamp");
            // Null when nothing matches; otherwise the row with the latest timestamp across both
            // statuses.
            if (cursor.moveToFirst()) {
                final int catagory = cursor.getInt(columnCategory);
                final int status = cursor.getInt(columnStatus);
                final int charge = cursor.getInt(columnCharge);
                final long timestamp = cursor.getLong(columnTimestamp);
                entry = new DeviceLogEntry(catagory, status, charge, timestamp);
                entry.setId(cursor.getLong(columnId));
            }
        } finally {
            // The cursor and the pooled query are freed even when a column lookup throws.
            cursor.close();
            _statement.release();
        }

        return entry;
    }
}

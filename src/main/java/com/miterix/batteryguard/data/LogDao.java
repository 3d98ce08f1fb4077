/*
 * Declares inserts for three log row types, plus lookups of the newest battery reading and of the
 * newest event in a category; each lookup returns null when no row matches.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

@Dao public interface LogDao {
    @Insert
    long insert(LogBatteryInfo info);

    @Insert
    long insert(DeviceLogEntry event);

    @Insert
    long insert(ChargeRecord record);

    @Query("SELECT * FROM tbl_log_battery_info ORDER BY timestamp DESC LIMIT 1")
    LogBatteryInfo getLatestBatteryInfo();

    @Query("SELECT * FROM tbl_log_event WHERE category = :category ORDER BY timestamp DESC LIMIT 1")
    DeviceLogEntry getLatestEventByCategory(int category);

    /**
     * Matches an event whose status equals either value; to match a single status, pass it twice.
     */
    @Query("SELECT * FROM tbl_log_event WHERE category = :category AND (status = :status1 OR status = :status2) " +
            " ORDER BY timestamp DESC LIMIT 1")
    DeviceLogEntry getLatestEventByCategoryAndStatus(int category, int status1, int status2);
}

/*
 * Describes one logged reading of state, percent, temperature and voltage, stored as a row of
 * tbl_log_battery_info and indexed on timestamp so rows can be ordered by time. The database
 * assigns id on insert; a constructor sets the other fields, and getters only read them back.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

@Entity(tableName = "tbl_log_battery_info",
        indices = {@Index(value = {"timestamp"}, name = "index_log_time")})
public class LogBatteryInfo {
    @PrimaryKey(autoGenerate = true)
    private long id;

    private int state;

    /*percentage */
    private int percent;

    // Stored under the column name temprature, and the database's schema check expects that exact
    // spelling.
    @ColumnInfo(name = "temprature")
    private int temperature;

    private int voltage;

    // This is the only nullable column of the table, so a null Date is stored as NULL.
    private Date timestamp;

    // Excluded from Room's use when it builds objects from rows.
    @Ignore
    public LogBatteryInfo(){}

    // timestamp is in milliseconds since the epoch, as Date(long) expects.
    public LogBatteryInfo(int state, int percent, int temperature, int voltage, long timestamp) {
        this.state = state;
        this.percent = percent;
        this.temperature = temperature;
        this.voltage = voltage;
        this.timestamp = new Date(timestamp);
    }

    // Keeps the caller's Date object itself, not a copy, so later changes to that object show in
    // this entry.
    public LogBatteryInfo(int state, int percent, int temperature, int voltage, Date timestamp) {
        this.state = state;
        this.percent = percent;
        this.temperature = temperature;
        this.voltage = voltage;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getState() {
        return state;
    }

    public int getPercent() {
        return percent;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getVoltage() {
        return voltage;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}

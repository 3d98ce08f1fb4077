/*
 * A Room entity for one charging session, stored in tbl_charge_record. Rows are built in full
 * through the constructor and never changed afterwards, except for id. A new record keeps id 0,
 * which autoGenerate reads as unset, so Room assigns the next id on insert.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

/**
 * One charging session: its date, type (status), start/end time in ms and start/end percent.
 */
@Entity(tableName = "tbl_charge_record",
        indices = {@Index(value = {"year", "month"}, name = "index_charge_record_date")})
public class ChargeRecord {
    @PrimaryKey(autoGenerate = true)
    private long id;

    // year and month back the composite index, so filters on year, or on year and month, can use
    // it; a filter on month alone cannot.
    private int year;

    private int month;

    private int day;

    private int status;

    @ColumnInfo(name = "start_time")
    private long startTime;

    @ColumnInfo(name = "end_time")
    private long endTime;

    @ColumnInfo(name = "start_level")
    private int startLevel;

    @ColumnInfo(name = "end_level")
    private int endLevel;

    private int extra;

    // Room reads rows through this constructor, matching its parameters to fields by name, and
    // then fills id through setId because id is not a parameter.
    public ChargeRecord(int year, int month, int day, int status, long startTime, long endTime,
                        int startLevel, int endLevel, int extra) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.status = status;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startLevel = startLevel;
        this.endLevel = endLevel;
        this.extra = extra;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getStatus() {
        return status;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStartLevel() {
        return startLevel;
    }

    public int getEndLevel() {
        return endLevel;
    }

    public int getExtra() {
        return extra;
    }
}

/*
 * A Room entity for one logged event in tbl_log_event, built in full through the constructor; only
 * id can change later, and Room fills it through setId when reading rows.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * An event row: category is the dispatch action, status its code, charge the battery percent.
 */
@Entity(tableName = "tbl_log_event")
public class DeviceLogEntry {
    @PrimaryKey(autoGenerate = true)
    private long id;

    private int category;

    private int status;

    private int charge;

    private long timestamp;

    public DeviceLogEntry(int category, int status, int charge, long timestamp) {
        this.category = category;
        this.status = status;
        this.charge = charge;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCategory() {
        return category;
    }

    public int getStatus() {
        return status;
    }

    public int getCharge() {
        return charge;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

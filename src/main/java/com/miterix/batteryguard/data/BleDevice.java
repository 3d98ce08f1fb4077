/*
 * Represents one device record stored as a row of tbl_ble_device. The DAO implementation builds
 * each instance through the two-argument constructor, fills the other columns through the setters,
 * and reads every field back through the getters when it binds statements.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

/**
 * The unique index on device_addr allows one row per address, so the DAO's REPLACE insert of a
 * known address overwrites the existing row instead of adding a second one.
 */
@Entity(tableName = "tbl_ble_device",
        indices = {@Index(value = "device_addr", name = "index_address", unique = true)})
public class BleDevice {

    // Boxed so it can be null before the first insert; a null id is bound as NULL, and the
    // database then picks the next id.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private Long recordId;

    @ColumnInfo(name = "device_addr")
    private String deviceAddr;

    @ColumnInfo(name = "device_name")
    private String deviceName;

    private Integer type;

    @ColumnInfo(name = "last_connect")
    private Date lastConnect;

    private Integer uploaded;

    // Marked @Ignore so Room builds rows through the two-argument constructor below, not this one.
    @Ignore
    public BleDevice() {
    }

    public BleDevice(String addr, String name) {
        deviceAddr = addr;
        deviceName = name;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public void setLastConnect(Date lastConnect) {
        this.lastConnect = lastConnect;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setUploaded(Integer uploaded) {
        this.uploaded = uploaded;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Integer getType() {
        return type;
    }

    public Date getLastConnect() {
        return lastConnect;
    }

    public Integer getUploaded() {
        return uploaded;
    }
}

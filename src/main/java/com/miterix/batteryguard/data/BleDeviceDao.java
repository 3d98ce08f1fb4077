/*
 * Declares the operations on tbl_ble_device: insert or replace, lookup by address, a list ordered
 * by last connection, and update by id.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao public interface BleDeviceDao {

    /**
     * Returns the new row id; if the address already exists, the older row is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(BleDevice device);

    @Query("SELECT * FROM tbl_ble_device WHERE device_addr = :addr LIMIT 1")
    BleDevice findByAddress(String addr);

    @Query("SELECT * FROM tbl_ble_device ORDER BY last_connect DESC")
    List<BleDevice> getAll();

    @Update
    int update(BleDevice device);
}

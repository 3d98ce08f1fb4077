/*
 * Gives the whole process one Room database, ble_device.db, for the stored switch records, built
 * lazily on first use from the application context.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * Device records (BleDeviceDatabase_Impl), in a file of their own. Used from the BLE service's
 * worker thread.
 */
@Database(entities = {BleDevice.class}, version = 1)
public abstract class BleDeviceDatabase extends RoomDatabase {
    private static volatile BleDeviceDatabase instance;

    public abstract BleDeviceDao deviceDao();

    public static BleDeviceDatabase getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // database, and the inner check stops two threads from building one each.
        if (instance == null) {
            synchronized (BleDeviceDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), BleDeviceDatabase.class,
                            "ble_device.db").build();
                }
            }
        }
        return instance;
    }
}

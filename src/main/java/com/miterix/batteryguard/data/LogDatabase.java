/*
 * Opens one Room database, battery_log.db, with the charge record, LogBatteryInfo and event
 * tables, and shares it across the process through getInstance.
 */
package com.miterix.batteryguard.data;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * History database (LogDatabase_Impl). Its callbacks run on whatever thread dispatches, so main
 * thread queries are allowed.
 */
@Database(entities = {ChargeRecord.class, LogBatteryInfo.class, DeviceLogEntry.class}, version = 1)
public abstract class LogDatabase extends RoomDatabase {
    private static volatile LogDatabase instance;

    public abstract LogDao getLogDao();

    public static LogDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (LogDatabase.class) {
                if (instance == null) {
                    // allowMainThreadQueries turns off Room's main-thread check for this database
                    // alone, and the application context keeps the singleton from holding on to an
                    // activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), LogDatabase.class,
                            "battery_log.db").allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }
}

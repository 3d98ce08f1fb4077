/*
 * BatteryGuard calls setStore on registration, then onTick before each onStatus or onEvent.
 */
package com.miterix.batteryguard.pub;

public interface Callback {
    void onTick(long timestamp, boolean shouldLog);

    void setStore(PrefsStore store);

    int onEvent(int event, Object... params);

    int onStatus(BatteryStatus status);
}

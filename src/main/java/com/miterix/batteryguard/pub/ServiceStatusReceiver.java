package com.miterix.batteryguard.pub;

import android.content.Context;
import android.os.BatteryManager;

/**
 * Learns from the status updates (action 1) how long one percent takes while charging, and tells
 * how long charging from a level to full will take.
 */
public class ServiceStatusReceiver extends BaseReceiver {
    /** One minute a percent until a charging session has shown its own rate. */
    private long millisPerPercent = 60000L;
    private int startPercent = -1;
    private long startTime;

    public ServiceStatusReceiver(Context context) {
        this.context = context;
    }

    @Override
    protected void init() {
    }

    @Override
    public int onStatus(BatteryStatus status) {
        if (status.status != BatteryManager.BATTERY_STATUS_CHARGING) {
            startPercent = -1;
        } else if (startPercent < 0 || status.percent < startPercent) {
            startPercent = status.percent;
            startTime = timestamp;
        } else if (status.percent > startPercent) {
            millisPerPercent = (timestamp - startTime) / (status.percent - startPercent);
        }
        return 0;
    }

    @Override
    public int onEvent(int event, Object... params) {
        return 0;
    }

    /** Milliseconds that charging from level to 100% takes. */
    public long getTime(int level) {
        return Math.max(0, 100 - level) * millisPerPercent;
    }
}

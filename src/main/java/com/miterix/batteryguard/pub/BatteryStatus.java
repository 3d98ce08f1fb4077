package com.miterix.batteryguard.pub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

/**
 * The phone's battery as the last ACTION_BATTERY_CHANGED told it, with the status, percent and plug
 * state that were last logged (BatteryGuard keeps those in the "sp_store" preferences).
 */
public class BatteryStatus implements Parcelable {
    /** level and percent are the same value, 0 to 100. */
    public int level;
    public int percent;
    /** In 0.1 °C. */
    public int temperature;
    /** In mV. */
    public int voltage;
    public int health;
    public int plugged;
    /** BatteryManager.BATTERY_STATUS_*: 2 charging, 5 full. */
    public int status;
    public int lastStatus;
    public int lastPercent;
    public int lastPlugged;
    /** When the status or plug state last changed. */
    public long lastTime;
    public final ChargeSession chargeState = new ChargeSession();

    /** The current status and how long it has lasted. */
    public static class ChargeSession {
        public int status;
        public final Duration duration = new Duration();
    }

    public static class Duration {
        public int days;
        public int hours;
        public int minutes;
    }

    public BatteryStatus() {
    }

    /**
     * Reads the battery extras of the intent and, when prefs are given, the last logged values.
     * A null intent leaves the battery fields as they were.
     */
    public void update(Intent intent, SharedPreferences prefs) {
        if (intent != null) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            level = percent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        }
        if (prefs != null) {
            lastTime = prefs.getLong("last_status_cTM", 0);
            lastStatus = prefs.getInt("last_status", 0);
            lastPercent = prefs.getInt("last_percent", 0);
            lastPlugged = prefs.getInt("last_plugged", 0);
        }
        updateSession();
    }

    /** Copies the other status into this one and returns this. */
    public BatteryStatus update(BatteryStatus other) {
        level = other.level;
        percent = other.percent;
        temperature = other.temperature;
        voltage = other.voltage;
        health = other.health;
        plugged = other.plugged;
        status = other.status;
        lastStatus = other.lastStatus;
        lastPercent = other.lastPercent;
        lastPlugged = other.lastPlugged;
        lastTime = other.lastTime;
        updateSession();
        return this;
    }

    public boolean isPlugged() {
        return plugged != 0;
    }

    private void updateSession() {
        chargeState.status = status;
        long minutes = lastTime > 0 ? Math.max(0, System.currentTimeMillis() - lastTime) / DateUtils.MINUTE_IN_MILLIS : 0;
        chargeState.duration.days = (int) (minutes / 1440);
        chargeState.duration.hours = (int) (minutes / 60 % 24);
        chargeState.duration.minutes = (int) (minutes % 60);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(new int[]{level, temperature, voltage, health, plugged, status,
                lastStatus, lastPercent, lastPlugged});
        dest.writeLong(lastTime);
    }

    public static final Creator<BatteryStatus> CREATOR = new Creator<BatteryStatus>() {
        @Override
        public BatteryStatus createFromParcel(Parcel in) {
            int[] values = in.createIntArray();
            BatteryStatus result = new BatteryStatus();
            result.level = result.percent = values[0];
            result.temperature = values[1];
            result.voltage = values[2];
            result.health = values[3];
            result.plugged = values[4];
            result.status = values[5];
            result.lastStatus = values[6];
            result.lastPercent = values[7];
            result.lastPlugged = values[8];
            result.lastTime = in.readLong();
            result.updateSession();
            return result;
        }

        @Override
        public BatteryStatus[] newArray(int size) {
            return new BatteryStatus[size];
        }
    };
}

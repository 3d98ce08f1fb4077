/*
 * Tests BatteryStatus filled from an ACTION_BATTERY_CHANGED intent plus the last logged values
 * kept in the "sp_store" preferences. batteryIntent builds that intent with a fixed voltage of
 * 4100. The tests also cover a Parcel round trip and copying one status into another with update.
 */
package com.miterix.batteryguard.pub;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusTest {
    static Intent batteryIntent(int level, int scale, int status, int plugged, int temperature) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
    }

    @Test
    public void readsTheBatteryIntentAndTheLastLoggedValues() {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("sp_store", Context.MODE_PRIVATE);
        // (26 * 60 + 5) minutes is 1565 minutes, i.e. 1440 + 120 + 5, or 1 day, 2 hours and 5
        // minutes before now, in milliseconds.
        long since = System.currentTimeMillis() - (26 * 60 + 5) * 60000L;
        // commit writes synchronously, so update sees these values at once.
        store.edit().putLong("last_status_cTM", since).putInt("last_status", 2).putInt("last_percent", 40)
                .putInt("last_plugged", 1).commit();
        BatteryStatus status = new BatteryStatus();
        // Level 100 of scale 200 yields 50 in both level and percent, while temperature 315 is
        // kept as given.
        status.update(batteryIntent(100, 200, BatteryManager.BATTERY_STATUS_CHARGING, 1, 315), store);
        assertEquals(50, status.level);
        assertEquals(50, status.percent);
        assertEquals(315, status.temperature);
        assertEquals(4100, status.voltage);
        assertTrue(status.isPlugged());
        assertEquals(40, status.lastPercent);
        assertEquals(since, status.lastTime);
        // the session has lasted 1 day, 2 hours and 5 minutes
        assertEquals(2, status.chargeState.status);
        assertEquals(1, status.chargeState.duration.days);
        assertEquals(2, status.chargeState.duration.hours);
        assertEquals(5, status.chargeState.duration.minutes);

        // without an intent the battery fields stay
        status.update(null, null);
        assertEquals(50, status.level);
    }

    @Test
    public void travelsAsAParcelAndCopies() {
        BatteryStatus status = new BatteryStatus();
        status.update(batteryIntent(73, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 250), null);
        status.lastStatus = 2;
        Parcel parcel = Parcel.obtain();
        status.writeToParcel(parcel, 0);
        // Rewinding to 0 is required, or createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        BatteryStatus copy = BatteryStatus.CREATOR.createFromParcel(parcel);
        assertEquals(73, copy.percent);
        assertEquals(73, copy.level);
        assertEquals(250, copy.temperature);
        assertEquals(2, copy.lastStatus);
        assertFalse(copy.isPlugged());

        BatteryStatus other = new BatteryStatus();
        // update(copy) returns the status it was called on. Its charge state takes the copied
        // discharging status, not the lastStatus of 2.
        assertEquals(other, other.update(copy));
        assertEquals(73, other.level);
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, other.chargeState.status);
    }
}

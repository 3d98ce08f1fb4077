/*
 * Tests the BatteryGuard singleton, which TestSupport resets before each test so defaults apply.
 * The tests cover reading settings before any status exists, storing, parsing and resetting
 * settings, and dispatching to registered BaseReceiver callbacks. Recorder turns each callback
 * into a string so the order and content of calls can be asserted. The logging test puts a sticky
 * battery broadcast in place for setBatteryStatus to read. It then dispatches a status three times
 * and checks which dispatches the callback sees as worth logging.
 */
package com.miterix.batteryguard.pub;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.miterix.batteryguard.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BatteryGuardTest {
    private Application app;
    private BatteryGuard guard;

    /** Records what BatteryGuard hands to a registered callback. */
    static class Recorder extends BaseReceiver {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void init() {
        }

        @Override
        public int onStatus(BatteryStatus status) {
            // Captures the shouldLog value visible during each call, which the logging test
            // expects to flip with what changed since the previous dispatch.
            calls.add("status " + status.percent + " log=" + shouldLog);
            return 0;
        }

        @Override
        public int onEvent(int event, Object... params) {
            // Three params are read even when dispatch passes one; the first test expects "0 null
            // null", so missing params arrive as null.
            calls.add("event " + event + " " + params[0] + " " + params[1] + " " + params[2]);
            return 0;
        }
    }

    @Before
    public void setUp() {
        TestSupport.resetBatteryGuard();
        app = RuntimeEnvironment.getApplication();
        guard = BatteryGuard.getInstance(app);
    }

    @Test
    public void settingsAreReadableBeforeTheServiceHandsOverItsStatus() {
        // Defaults are mode 0, 20 percent, 60 degrees and an "08:00" schedule.
        assertEquals(0, guard.getChargeMode());
        assertEquals(20, guard.getMinimumPercent());
        assertEquals(60f, guard.getHighTemperatureThreshold(), 0f);
        assertEquals("08:00", guard.getScheduleText());
        // events dispatch without a status
        Recorder recorder = new Recorder();
        recorder.context = app;
        recorder.register(8);
        guard.dispatch(8, 0);
        assertEquals("event 8 0 null null", recorder.calls.get(0));
    }

    @Test
    public void settingsAreStoredParsedAndReset() {
        assertTrue(guard.setChargeMode(2));
        // An out-of-range mode returns false and leaves the stored mode 2 in place.
        assertFalse(guard.setChargeMode(3));
        assertEquals(2, guard.getChargeMode());
        // The text "40%" is parsed to 40 and stored with index 2; empty text is rejected.
        assertTrue(guard.setMinimumPercent("40%", 2));
        assertEquals(40, guard.getMinimumPercent());
        assertEquals(2, guard.getMinimumPercentIndex());
        assertFalse(guard.setMinimumPercent("", 1));
        guard.setSemiFullProtection("90%");
        assertTrue(guard.isSemiFullProtectionAllowed());
        // The text is not echoed back: after "90%" the getter reports "95%", and "100%" turns the
        // protection off.
        assertEquals("95%", guard.getSemiFullProtectionText());
        guard.setSemiFullProtection("100%");
        assertFalse(guard.isSemiFullProtectionAllowed());
        assertTrue(guard.setHighTemperatureThreshold(40f));
        // With the threshold at 40, 401 counts as high and 400 does not, so the comparison is
        // strict.
        assertTrue(guard.isHighTemperature(401));
        assertFalse(guard.isHighTemperature(400));
        assertTrue(guard.setTimeSchedule("22:30"));
        assertEquals(22, guard.getSchedule().getHour());

        // Resetting restores all defaults, including the 60 degree threshold, so 401 is no longer
        // high.
        assertTrue(guard.resetPreferences());
        assertEquals(0, guard.getChargeMode());
        assertEquals(20, guard.getMinimumPercent());
        assertEquals(8, guard.getSchedule().getHour());
        assertFalse(guard.isHighTemperature(401));
    }

    @Test
    public void statusIsLoggedOnlyWhenStatusOrPlugChanges() {
        // Sticky, so setBatteryStatus can read it without a receiver; level 50 of scale 100 gives
        // percent 50.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        BatteryStatus status = new BatteryStatus();
        guard.setBatteryStatus(status);
        assertEquals(50, status.percent);
        Recorder recorder = new Recorder();
        recorder.context = app;
        recorder.register(1);

        // The first status is logged, a percent-only change (51) is not, and a change of status
        // and plug is logged again.
        guard.dispatch(1, status);
        status.percent = 51;
        guard.dispatch(1, status);
        status.status = BatteryManager.BATTERY_STATUS_DISCHARGING;
        status.plugged = 0;
        guard.dispatch(1, status);
        assertEquals("status 50 log=true", recorder.calls.get(0));
        assertEquals("status 51 log=false", recorder.calls.get(1));
        assertEquals("status 51 log=true", recorder.calls.get(2));
        // hasChanged is false once the dispatches are done.
        assertFalse(guard.hasChanged());

        // actions above 9 are dropped; an unregistered callback hears nothing
        guard.dispatch(10, 1);
        guard.unregisterListener(recorder);
        guard.dispatch(1, status);
        // Three calls means neither action 10 nor the dispatch after unregistering reached the
        // recorder.
        assertEquals(3, recorder.calls.size());
    }
}

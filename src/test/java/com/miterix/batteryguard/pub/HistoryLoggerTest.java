package com.miterix.batteryguard.pub;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.text.format.Time;

import com.miterix.batteryguard.TestSupport;
import com.miterix.batteryguard.data.LogDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * HistoryLogger as BatteryGuard.register wires it, fed through dispatch, read back from SQLite. pub is
 * instrumented so that its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.miterix.batteryguard.pub")
public class HistoryLoggerTest {
    public static class Host extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private Service service;
    private BatteryStatus status;

    @Before
    public void setUp() {
        TestSupport.resetBatteryGuard();
        TestSupport.setStatic(LogDatabase.class, "instance", null);
        service = Robolectric.buildService(Host.class).create().get();
        restart();
    }

    // A fresh BatteryGuard and HistoryLogger over the same database file, as after a process restart.
    private void restart() {
        TestSupport.resetBatteryGuard();
        status = new BatteryStatus();
        BatteryGuard.getInstance(service).setBatteryStatus(status);
        BatteryGuard.getInstance(service).register(service);
    }

    private void battery(int state, int percent, int temperature) {
        status.status = state;
        status.level = status.percent = percent;
        status.temperature = temperature;
        BatteryGuard.getInstance(service).dispatch(1, status);
    }

    private void event(int action, int code, int state, int percent) {
        status.status = state;
        status.level = status.percent = percent;
        BatteryGuard.getInstance(service).dispatch(action, code, status, code);
    }

    private static void later(long minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = LogDatabase.getInstance(service).query(sql, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i > 0 ? "/" : "").append(cursor.getLong(i));
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    @Test
    public void writesABatteryRowOnlyWhenStatusOrPercentChanges() {
        battery(2, 50, 300);
        battery(2, 50, 320);
        battery(2, 51, 320);
        battery(3, 51, 330);
        restart();
        // Seeded from the newest row: the same status and percent write nothing after a restart.
        battery(3, 51, 340);
        battery(3, 50, 350);
        assertEquals(Arrays.asList("2/50/300", "2/51/320", "3/51/330", "3/50/350"),
                rows("SELECT state, percent, temprature FROM tbl_log_battery_info ORDER BY id"));
    }

    @Test
    public void writesResultAndPowerEvents() {
        event(2, 17, 2, 40);
        event(2, 21, 2, 40);
        event(4, 260, 2, 41);
        // Code 0 with an unchanged battery status is dropped when the last power event has that status.
        status.lastStatus = 2;
        event(4, 0, 2, 42);
        event(4, 0, 2, 42);
        status.lastStatus = 3;
        event(4, 0, 3, 43);
        assertEquals(Arrays.asList("2/21/40", "4/2/41", "4/3/43"),
                rows("SELECT category, status, charge FROM tbl_log_event ORDER BY id"));
    }

    @Test
    public void writesAChargeRecordWithItsTypeWhenASessionOfTenMinutesEnds() {
        event(4, 260, 2, 15);
        later(30);
        event(4, 261, 0, 96);                 // low to high: type 3
        event(4, 260, 2, 50);
        event(2, 18, 2, 50);
        later(10);
        event(4, 261, 0, 80);                 // semi-full: type 2
        event(4, 260, 2, 50);
        later(9);
        event(4, 261, 0, 60);                 // under ten minutes: no record
        event(2, 22, 2, 60);
        event(4, 260, 2, 40);
        later(60);
        event(4, 261, 0, 70);                 // normal: type 1
        event(4, 260, 2, 10);
        event(2, 18, 2, 10);
        later(9 * 60 + 1);
        event(4, 261, 0, 100);                // over nine hours: type 4
        event(4, 260, 2, 30);
        restart();
        later(15);
        event(4, 261, 0, 45);                 // base read back from the stored power event: type 1
        assertEquals(Arrays.asList("3/15/96/1800000", "2/50/80/600000", "1/40/70/3600000",
                "4/10/100/32460000", "1/30/45/900000"),
                rows("SELECT status, start_level, end_level, end_time - start_time FROM tbl_charge_record ORDER BY id"));
        // The date is the start's; the restarted session starts at the stored power event.
        long start = Long.parseLong(rows("SELECT start_time FROM tbl_charge_record WHERE id = 1").get(0));
        Time time = new Time();
        time.set(start);
        assertEquals(time.year + "/" + time.month + "/" + time.monthDay,
                rows("SELECT year, month, day FROM tbl_charge_record WHERE id = 1").get(0));
        assertEquals(rows("SELECT timestamp FROM tbl_log_event WHERE charge = 30"),
                rows("SELECT start_time FROM tbl_charge_record WHERE id = 5"));
    }
}

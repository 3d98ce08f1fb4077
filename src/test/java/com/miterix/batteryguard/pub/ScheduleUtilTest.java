/*
 * Checks ScheduleUtil against the real clock, using targets 90 minutes after and before the
 * current minute so the outcome does not depend on when the test runs, and checks the parsing of
 * H:MM strings.
 */
package com.miterix.batteryguard.pub;

import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilTest {
    @Test
    public void nextOccurrenceIsTodayOrTomorrow() {
        Time now = new Time();
        now.setToNow();
        int minuteOfDay = now.hour * 60 + now.minute;
        // Adding 1440 before the modulo keeps the value non-negative near midnight: at 00:30, (30
        // + 1440 - 90) % 1440 = 1380, which is 23:00.
        int later = (minuteOfDay + 90) % 1440;
        int earlier = (minuteOfDay + 1440 - 90) % 1440;
        long toLater = ScheduleUtil.millisUntil(new ScheduleUtil.TimeOfDay(later / 60, later % 60));
        long toEarlier = ScheduleUtil.millisUntil(new ScheduleUtil.TimeOfDay(earlier / 60, earlier % 60));
        // within the minute the clock is in: seconds are dropped from the target
        assertTrue(toLater > 89 * 60000L && toLater <= 90 * 60000L);
        // A time that has already passed today falls on tomorrow, so 90 minutes back is about 1350
        // minutes ahead.
        assertTrue(toEarlier > (1440 - 91) * 60000L && toEarlier <= (1440 - 90) * 60000L);
        assertTrue(ScheduleUtil.isWithinSixHours(new ScheduleUtil.TimeOfDay(later / 60, later % 60)));
        // 1350 minutes ahead is beyond six hours (360 minutes), while 90 minutes ahead is within
        // them.
        assertFalse(ScheduleUtil.isWithinSixHours(new ScheduleUtil.TimeOfDay(earlier / 60, earlier % 60)));
        assertFalse(ScheduleUtil.isWithinSixHours(null));
    }

    @Test
    public void parsesHoursAndMinutes() {
        ScheduleUtil.TimeOfDay time = ScheduleUtil.parseSchedule("7:05");
        assertEquals(7, time.getHour());
        assertEquals(5, time.getMinute());
        // A string without a colon still yields an object, marked by hour -1, while an empty
        // string yields null.
        assertEquals(-1, ScheduleUtil.parseSchedule("7h05").getHour());
        assertNull(ScheduleUtil.parseSchedule(""));
    }
}

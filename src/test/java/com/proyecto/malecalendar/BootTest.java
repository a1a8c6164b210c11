/*
 * Checks that ACTION_BOOT_COMPLETED schedules one daily RTC_WAKEUP alarm aimed at OnAlarmReceiver,
 * at the next moment whose time of day matches the stored alarm_time. Each stored value is set
 * five days in the past at a chosen offset from now, so only its time of day can produce the
 * expected trigger of now plus that offset. UTC is made the default zone for the test so no day
 * differs from 24 hours.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private TimeZone zone;

    @Before
    public void setUp() {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old zone is saved here
        // and restored in tearDown.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight-saving jumps
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootSetsTheDailyAlarmAgain() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the alarm minute just after and just before the current one, in the same hour, a later
        // hour and an earlier hour (all six cases unless the minute is :00 or :59); the stored
        // date is ignored
        long[] offsets = {60000L, 23 * 3600000L + 59 * 60000L, 2 * 3600000L + 60000L,
                2 * 3600000L + 59 * 60000L, 21 * 3600000L + 60000L, 21 * 3600000L + 59 * 60000L};
        for (long off : offsets) {
            long now = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong("alarm_time", now + off - 5 * 86400000L).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
            assertEquals(OnAlarmReceiver.class.getName(),
                    shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
            // The 2000 ms tolerance covers the clock moving between reading now and handling the
            // broadcast. The null on the following line shows no second alarm was left.
            assertEquals("offset " + off, now + off, a.triggerAtTime, 2000);
            assertNull(alarms.getNextScheduledAlarm());
        }
    }
}

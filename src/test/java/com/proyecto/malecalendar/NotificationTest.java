/*
 * Runs the app's daily alarm receiver under Robolectric and checks the notices it posts in each
 * alarm mode, stored under "list_alarma" as "Cansino", "Importantes" or "Normal". Each test stores
 * people in the DBChicas database at chosen cycle days and sets preferences. It then calls fire(),
 * which clears the posted notices and invokes the receiver directly, so notice 1 and the key-day
 * notice 2 reflect that run alone. The helpers read the posted text and the phrase resources it
 * must come from, and inflate the colour layout to read its labels. State between steps lives in
 * SharedPreferences and the database, so later asserts in a test also see rows added earlier.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * People are "Regular" with a five-day period, so by cycle day: 2 red, 9 orange special,
 * 12 orange, 18 green special, 20 green, 25 red special.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow lets the tests read posted notifications by their id.
     */
    private final ShadowNotificationManager notes = shadowOf(nm);
    private TimeZone zone;

    @Before
    public void setUp() {
        // Keeps the default zone so tearDown can restore it, since TimeZone.setDefault changes it
        // for the whole JVM and any later tests.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight-saving jumps
        // Each test starts with alarms switched on and alarm_time set to now;
        // alarmMovedToTheSetHour overwrites alarm_time.
        prefs.edit().putBoolean("parent_checkbox_alarma", true)
                .putLong("alarm_time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The stored start date is today minus cycleDay, formatted dd-MM-yyyy, so cycleDay 20 on 25-03
     * stores 05-03 of the same year. Each row gets category 'Rollo', duration '5 días' and the
     * Regul2 string.
     */
    private void girl(String name, int cycleDay) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -cycleDay);
        SQLiteDatabase db = new DatabaseHelper(app, "DBChicas", null, 2).getWritableDatabase();
        db.execSQL("INSERT INTO Chicas(nombre,categoria,dia,duracion,regularidad) VALUES(?,'Rollo',?,'5 días',?)",
                new Object[]{name, new SimpleDateFormat("dd-MM-yyyy").format(c.getTime()),
                        res.getString(R.string.Regul2)});
        db.close();
    }

    private Notification fire() {
        // Without cancelAll, getNotification(1) could return a notice left by an earlier fire()
        // when this run posts nothing.
        nm.cancelAll();
        // Android makes a new receiver for each broadcast (Robolectric would reuse one)
        new OnAlarmReceiver().onReceive(app, new Intent(app, OnAlarmReceiver.class));
        return notes.getNotification(1);
    }

    private String text(Notification n) {
        // Throws NullPointerException when the notice has no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Collects prefix1 to prefix13, looked up by resource name, so a test accepts any of the
     * thirteen phrases the receiver may post.
     */
    private List<String> phrases(String prefix) {
        List<String> l = new ArrayList<>();
        for (int i = 1; i <= 13; i++) {
            l.add(res.getString(res.getIdentifier(prefix + i, "string", app.getPackageName())));
        }
        return l;
    }

    /** The colour view's label texts, or null where the section was emptied. */
    private String label(Notification n, int id) {
        assertEquals(R.layout.notificacion, n.contentView.getLayoutId());
        // Applies the RemoteViews into a throwaway FrameLayout parent so the labels can be found
        // in a real view tree.
        View v = n.contentView.apply(app, new FrameLayout(app));
        TextView t = v.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void dailyNotice() {
        // Day 20 falls in the green range, so the text must come from the Cortaverdenormal
        // phrases.
        girl("Ana", 20);
        prefs.edit().putString("list_alarma", "Cansino").putBoolean("parent_checkbox_alarma", false).commit();
        // With the switch off, the receiver posts nothing at all.
        assertNull(fire());
        prefs.edit().putBoolean("parent_checkbox_alarma", true).commit();
        Notification n = fire();
        assertTrue(text(n), phrases("Cortaverdenormal").contains(text(n)));
        assertNotNull(nm.getNotificationChannel("com.proyecto.malecalendar.general"));
        // key-day notice only on the key days
        String today = new SimpleDateFormat("dd-MM").format(new Date());
        String key = null;
        // Compares today's dd-MM with DiaClave0 up to DiaClave(n-1), where n is the integer in
        // DiaClavetam. The last match gives the phrase expected on notice 2.
        for (int j = 0; j < Integer.parseInt(res.getString(R.string.DiaClavetam)); j++) {
            String p = app.getPackageName();
            if (res.getString(res.getIdentifier("DiaClave" + j, "string", p)).equals(today)) {
                key = res.getString(res.getIdentifier("DiaClave" + j + "fraseNoti", "string", p));
            }
        }
        if (key == null) {
            assertNull(notes.getNotification(2));
        } else {
            assertEquals(key, text(notes.getNotification(2)));
        }
    }

    @Test
    public void cansinoByNumberOfPeople() {
        prefs.edit().putString("list_alarma", "Cansino").commit();
        // Days 20, 12 and 2 give one person each in the green, orange and red labels.
        girl("Ana", 20);
        girl("Bea", 12);
        girl("Cristina Maria", 2);
        Notification n = fire();
        assertEquals("Ana", label(n, R.id.LblVerden));
        assertEquals("Bea", label(n, R.id.LblNaranjan));
        // The label keeps only the first ten characters of "Cristina Maria".
        assertEquals("Cristina M", label(n, R.id.LblRojon));
        // Nobody is on a special day, so the special green label is absent.
        assertNull(label(n, R.id.LblVerdenespecial));
        // a password hides the names
        prefs.edit().putString("pass", "123").commit();
        n = fire();
        assertEquals(res.getString(R.string.MCnotif), text(n));
        // A missing contentView counts as layout 0, which is never the colour layout.
        assertNotEquals(R.layout.notificacion, n.contentView == null ? 0 : n.contentView.getLayoutId());
        prefs.edit().putString("pass", "").commit();
        // more than six people: generic text
        for (int i = 0; i < 4; i++) girl("Extra" + i, 20);
        // Four more people make seven in all, which gives the MCnotif text instead of names.
        assertEquals(res.getString(R.string.MCnotif), text(fire()));
    }

    @Test
    public void importantesOnlyOnSpecialDays() {
        prefs.edit().putString("list_alarma", "Importantes").commit();
        girl("Ana", 20);
        girl("Bea", 12);
        // Days 20 and 12 are not special days, so this mode posts nothing.
        assertNull(fire());
        girl("Dana", 9);
        String t = text(fire());
        // A single special person gives a plain text notice: the name, a space, then one phrase.
        // substring(5) strips the five characters of "Dana ".
        assertTrue(t, t.startsWith("Dana "));
        assertTrue(t, phrases("Cortanaranjaespecialnombrenormal").contains(t.substring(5)));
        girl("Eva", 25);
        Notification n = fire();
        assertEquals("Dana", label(n, R.id.LblNaranjanespecial));
        assertEquals("Eva", label(n, R.id.LblRojonespecial));
        // With two special people the colour layout is used, and Ana at day 20 is left out because
        // she is on an ordinary day.
        assertNull(label(n, R.id.LblVerden));
        // the colour view stays with more than six people in all
        for (int i = 0; i < 3; i++) girl("Extra" + i, 20);
        assertEquals("Dana", label(fire(), R.id.LblNaranjanespecial));
    }

    @Test
    public void normalEveryThirdDayOrOnSpecialDays() {
        // The cuentadias counter starts at 0.
        prefs.edit().putString("list_alarma", "Normal").putInt("cuentadias", 0).commit();
        girl("Ana", 12);
        for (int day = 1; day <= 3; day++) {
            // Day 12 is not special, so the first three runs post nothing and raise cuentadias to
            // 1, 2 and 3.
            assertNull(fire());
            assertEquals(day, prefs.getInt("cuentadias", 0));
        }
        assertTrue(phrases("Cortanaranjanormal").contains(text(fire())));
        // The fourth run posts and leaves the counter at 1.
        assertEquals(1, prefs.getInt("cuentadias", 0));
        assertNull(fire());
        girl("Flor", 18);
        // Flor at day 18, a special day, makes the run post at once whatever the counter is. The
        // counter ends at 1 again.
        String t = text(fire());
        assertTrue(t, phrases("Cortaverdeespecialnombrenormal").contains(t.substring(5)));
        assertEquals(1, prefs.getInt("cuentadias", 0));
    }

    @Test
    public void alarmMovedToTheSetHour() {
        prefs.edit().putString("list_alarma", "Cansino").commit();
        girl("Ana", 20);
        for (int hours : new int[]{3, 21}) {
            long now = System.currentTimeMillis();
            // Puts alarm_time 3 and then 21 hours ahead; 3 hours is 10,800,000 ms.
            prefs.edit().putLong("alarm_time", now + hours * 3600000L).commit();
            fire();
            ShadowAlarmManager.ScheduledAlarm a =
                    shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
            // The 2000 ms tolerance covers the time between reading now here and the receiver
            // scheduling the alarm.
            assertEquals(now + hours * 3600000L, a.triggerAtTime, 2000);
        }
    }
}

/*
 * Robolectric tests of the settings screen that OpcionesActivity hosts as a SettingsFragment. They
 * cover reaching it from the main menu, the summaries of the two list preferences, the wiping of
 * stored tips when the style changes, the daily alarm scheduled from the chosen time, and the
 * policy entry, which is hidden once adsPer is 9. Each test opens the activity and lets fragment()
 * idle the main looper until the fragment is attached. It then drives preferences either by
 * setValue or through click(), which taps the matching row of the fragment's list, while
 * nextAlarm() reads back what the alarm shadow holds.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Default time zone from before the test, put back by tearDown so UTC does not leak into other
     * test classes.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight-saving jumps
        new OverviewFragment(); // a fresh tips page without a view, so no stale one is redrawn
        // lockOn is a static field on MainActivity, so it is set back to 0 here rather than
        // carrying whatever an earlier test left.
        MainActivity.lockOn = 0;
        // commit() writes synchronously, so these values are in place before any activity built
        // below reads them.
        prefs.edit().putInt("primeraVez", 1).putInt("actu", 1).putInt("actu2", 1).commit();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private SettingsFragment fragment(OpcionesActivity a) {
        // Fragment transactions commit on the main looper; without idling, findFragmentById could
        // still return null.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(SettingsFragment f, String key) {
        ListView list = f.getView().findViewById(android.R.id.list);
        Preference p = f.findPreference(key);
        // Rows are found by comparing each adapter item with the Preference object itself, because
        // positions shift when an entry such as the policy one is absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) list.performItemClick(null, i, i);
        }
        // Idling runs whatever the click queued, so a dialog it opens can be fetched by the caller
        // right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long nextAlarm(int type) {
        // Takes the soonest alarm the shadow holds; when none is scheduled this is null and the
        // field reads below throw.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(type, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The PendingIntent's saved Intent must name OnAlarmReceiver, so the alarm reaches that
        // receiver and no other component.
        assertEquals(OnAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm.triggerAtTime;
    }

    /** The start of the minute that holds millis. */
    private static long minuteOf(long millis) {
        // The remainder modulo 60000 is the seconds and milliseconds, so 125432 becomes 120000.
        return millis - millis % 60000;
    }

    @Test
    public void settingsFromMenu() {
        // The row carries tip number '3' and a date, so the style change below has something to
        // clear.
        SQLiteDatabase db = new DatabaseHelper(app, "DBChicas", null, 2).getWritableDatabase();
        db.execSQL("INSERT INTO Chicas(nombre,categoria,dia,duracion,regularidad,consejo,fecha) "
                + "VALUES('Ana','Rollo','01-01-2020','5 días','Regular','3','01-01-2020')");
        db.close();
        // With adsPer at 1 the policy entry is present; summariesAndPolicyEntry shows it gone at
        // 9.
        prefs.edit().putInt("adsPer", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow only records the Intent menu item2 starts, so OpcionesActivity is built from
        // that Intent next.
        shadowOf(main).clickMenuItem(R.id.item2);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OpcionesActivity.class.getName(), started.getComponent().getClassName());
        OpcionesActivity a = Robolectric.buildActivity(OpcionesActivity.class, started).setup().get();
        SettingsFragment f = fragment(a);

        // advice style: summary and stored tips cleared
        ((ListPreference) f.findPreference("list_consejo")).setValue("Romantico");
        assertEquals("Estilo: Romántico", f.findPreference("list_consejo").getSummary().toString());
        Cursor c = new DatabaseHelper(app, "DBChicas", null, 2).getReadableDatabase()
                .rawQuery("SELECT consejo, fecha FROM Chicas", null);
        assertTrue(c.moveToFirst());
        // The style change empties both consejo and fecha of the row, which were '3' and a date.
        assertEquals("", c.getString(0));
        assertEquals("", c.getString(1));
        c.close();
        // alarm level summary
        ((ListPreference) f.findPreference("list_alarma")).setValue("Importantes");
        assertEquals("Avisos: " + app.getString(R.string.importantes),
                f.findPreference("list_alarma").getSummary().toString());

        // alarm time through the picker dialog -> daily alarm at the next hh:mm
        Calendar want = Calendar.getInstance();
        want.add(Calendar.HOUR_OF_DAY, 2);
        want.set(Calendar.MINUTE, 30);
        want.set(Calendar.SECOND, 0);
        click(f, "alarm_time");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The time picker is the first child of the dialog's custom view frame.
        TimePicker tp = (TimePicker) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        tp.setHour(want.get(Calendar.HOUR_OF_DAY));
        tp.setMinute(30);
        // Idling after the positive button lets the scheduling it triggers run before the alarm is
        // read.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // want keeps the current milliseconds and time passes during the steps, hence the 2000 ms
        // tolerance; RTC_WAKEUP means a wall-clock alarm that wakes the device.
        assertEquals(want.getTimeInMillis(), nextAlarm(AlarmManager.RTC_WAKEUP), 2000);

        // policy entry resets adsPer
        click(f, "passpreference_policy");
        // The dialog's own btnPolicyDialog, not a standard dialog button, is what sets adsPer to 9
        // and shows the policy toast.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnPolicyDialog).performClick();
        assertEquals(9, prefs.getInt("adsPer", 0));
        assertEquals(app.getString(R.string.toast_list_policy), ShadowToast.getTextOfLatestToast());

        // help menu
        shadowOf(a).clickMenuItem(0);
        assertEquals(AyudaOpciones.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmTimeAtEveryOffset() {
        SettingsFragment f = fragment(Robolectric.buildActivity(OpcionesActivity.class).setup().get());
        // the alarm minute just after and just before the current one, in the same hour, a later
        // hour and an earlier hour (all six cases unless the minute is :00 or :59); the stored
        // date is ignored
        long[] offsets = {60000L, 23 * 3600000L + 59 * 60000L, 2 * 3600000L + 60000L,
                2 * 3600000L + 59 * 60000L, 21 * 3600000L + 60000L, 21 * 3600000L + 59 * 60000L};
        for (long off : offsets) {
            // now is read afresh each round so every offset is measured from the moment of its own
            // commit.
            long now = System.currentTimeMillis();
            // The stored time is three days in the past but has the clock time of now plus the
            // offset, and only that clock time decides the alarm.
            prefs.edit().putLong("alarm_time", now + off - 3 * 86400000L).commit();
            // Expected is the minute of now + off with now's milliseconds: at 10:15:20.500, off
            // 2h1m gives 12:16:00.500 today and off 23h59m gives 10:14:00.500 tomorrow; 1500 ms
            // allows for time passing.
            assertEquals("offset " + off, minuteOf(now + off) + now % 1000,
                    nextAlarm(AlarmManager.RTC_WAKEUP), 1500);
        }
    }

    @Test
    public void summariesAndPolicyEntry() {
        // Values are stored before the activity exists, so the summaries checked next are built
        // from them when the screen opens.
        prefs.edit().putString("list_consejo", "Tecnicista").putString("list_alarma", "Cansino")
                .putInt("adsPer", 9).commit();
        SettingsFragment f = fragment(Robolectric.buildActivity(OpcionesActivity.class).setup().get());
        assertEquals("Estilo: " + app.getString(R.string.tecnicista),
                f.findPreference("list_consejo").getSummary().toString());
        assertEquals("Avisos: " + app.getString(R.string.cansino),
                f.findPreference("list_alarma").getSummary().toString());
        assertNull(f.findPreference("passpreference_policy"));
        ((ListPreference) f.findPreference("list_alarma")).setValue("Normal");
        // The Normal alarm level shows as the literal word, while the other levels come from
        // string resources.
        assertEquals("Avisos: Normal", f.findPreference("list_alarma").getSummary().toString());
        ((ListPreference) f.findPreference("list_consejo")).setValue("Descarado");
        assertEquals("Estilo: " + app.getString(R.string.descarado),
                f.findPreference("list_consejo").getSummary().toString());
    }
}

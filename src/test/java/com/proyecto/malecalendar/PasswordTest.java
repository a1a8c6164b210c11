/*
 * Walks the Settings screen (OpcionesActivity) and the password screen (OpcionesPassActivity)
 * under Robolectric. The tests tap preference rows, catch the activities those taps start, and
 * hand back results as the lock pattern screen would. The first test stores two patterns and a
 * question. It then checks that Settings asks for the first pattern before reopening the password
 * screen, and that unchecking the box clears both patterns. The second test starts from stored
 * patterns and checks cancelling and confirming an uncheck. Controllers are paused before
 * receiveResult and resumed after it, as when a result arrives while the caller is covered.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the password screen reached from Settings, and unchecking the pattern there. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // passFlag is a static field, so without this a value set in one test would still be there
        // in the next test run in the same JVM.
        PasswordFragment.passFlag = 0;
    }

    /** Taps the row of a preference in the PreferenceFragment the activity shows. */
    static void click(Activity activity, String key) {
        // Idling first lets the fragment transaction from setup run, so the preference list has
        // rows before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object. The click uses a null view
            // and position i as its id.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                // Idling after the click lets posted work run, such as dialogs or started
                // activities, before the caller checks them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the key has no row in the adapter, for example a preference not shown.
        fail("no row for " + key);
    }

    static Intent result() {
        // Base result intent with one int extra of 0; callers add further extras.
        return new Intent().putExtra(LockPatternActivity.w, 0);
    }

    @Test
    public void drawnPatternsAndQuestionAreSavedAndSettingsThenAsksThePattern() {
        ActivityController<OpcionesActivity> settings = Robolectric.buildActivity(OpcionesActivity.class).setup();
        click(settings.get(), "passpreference_general");
        Intent open = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(OpcionesPassActivity.class.getName(), open.getComponent().getClassName());
        // Settings is paused because the password screen now covers it.
        settings.pause();

        ActivityController<OpcionesPassActivity> passScreen =
                Robolectric.buildActivity(OpcionesPassActivity.class, open).setup();
        OpcionesPassActivity pass = passScreen.get();
        // The first pattern, drawn twice alike on the lock screen in create mode.
        click(pass, "passpreference_patron");
        Intent create = shadowOf(pass).getNextStartedActivity();
        assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, create).setup().get();
        LockTest.draw(lock, "1235");
        // Drawing the same sequence twice finishes the lock screen in create mode.
        LockTest.draw(lock, "1235");
        assertTrue(lock.isFinishing());
        // The password screen gets the lock screen's real result code and intent.
        shadowOf(pass).receiveResult(create, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        // The second pattern, answered directly.
        click(pass, "passpreference_patron2");
        Intent create2 = shadowOf(pass).getNextStartedActivity();
        // The second pattern skips the lock screen and returns RESULT_OK with "789" directly.
        shadowOf(pass).receiveResult(create2, Activity.RESULT_OK,
                result().putExtra(LockPatternActivity.y, "789".toCharArray()));
        // The security question.
        click(pass, "list_preguntas");
        // Picks index 1 of the question dialog; the same array entry is the value expected in
        // preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        String question = pass.getResources().getStringArray(R.array.pw_preguntas)[1];

        assertEquals("1235", prefs.getString("pass", ""));
        assertTrue(prefs.getBoolean("parent_checkbox_pass", false));
        assertEquals("789", prefs.getString("pass2", ""));
        assertEquals(question, prefs.getString("list_preguntas", ""));

        // Back in Settings, the password entry asks for the first pattern only before opening.
        pass.onBackPressed();
        settings.resume();
        click(settings.get(), "passpreference_general");
        Intent ask = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(LockPatternActivity.v, ask.getAction());
        assertArrayEquals("1235".toCharArray(), ask.getCharArrayExtra(LockPatternActivity.y));
        assertEquals("sin", ask.getStringExtra(LockPatternActivity.A));
        // No second start proves the password screen was not opened before the pattern check.
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
        settings.pause();
        // With RESULT_OK from the pattern check, Settings then starts the password screen.
        shadowOf(settings.get()).receiveResult(ask, Activity.RESULT_OK, result());
        settings.resume();
        assertEquals(OpcionesPassActivity.class.getName(),
                shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

        // Back again, the box shows the stored pattern: one uncheck asks it, then clears both.
        settings.pause().resume();
        click(settings.get(), "parent_checkbox_pass");
        Intent unlock = shadowOf(settings.get()).getNextStartedActivity();
        assertArrayEquals("1235".toCharArray(), unlock.getCharArrayExtra(LockPatternActivity.y));
        settings.pause();
        shadowOf(settings.get()).receiveResult(unlock, Activity.RESULT_OK, result());
        settings.resume();
        // The "x" default tells a removed key from one set to "", so these lines prove both keys
        // hold an empty string.
        assertEquals("", prefs.getString("pass", "x"));
        assertEquals("", prefs.getString("pass2", "x"));
    }

    @Test
    public void uncheckingAsksThePatternThenClearsItAndACancelRestoresIt() {
        // Starts as if the password were already set: both patterns stored and the box checked.
        prefs.edit().putString("pass", "1235").putString("pass2", "789")
                .putBoolean("parent_checkbox_pass", true).commit();

        // Cancelled: the checkbox comes back, nothing is cleared and Settings closes.
        ActivityController<OpcionesActivity> c = Robolectric.buildActivity(OpcionesActivity.class).setup();
        click(c.get(), "parent_checkbox_pass");
        Intent ask = shadowOf(c.get()).getNextStartedActivity();
        assertArrayEquals("1235".toCharArray(), ask.getCharArrayExtra(LockPatternActivity.y));
        assertEquals("sin", ask.getStringExtra(LockPatternActivity.A));
        c.pause();
        // A cancelled result keeps everything stored, shows the cancel toast and finishes
        // Settings.
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_CANCELED, result());
        assertTrue(prefs.getBoolean("parent_checkbox_pass", false));
        assertEquals("1235", prefs.getString("pass", ""));
        assertEquals("789", prefs.getString("pass2", ""));
        assertEquals(c.get().getString(R.string.desactivacion_cancelada), ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());

        // Confirmed with the pattern: both patterns are cleared.
        c = Robolectric.buildActivity(OpcionesActivity.class).setup();
        click(c.get(), "parent_checkbox_pass");
        ask = shadowOf(c.get()).getNextStartedActivity();
        c.pause();
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, result());
        c.resume();
        // Lets work posted during resume run before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("pass", "x"));
        assertEquals("", prefs.getString("pass2", "x"));
        // The default true means a false result proves the box was written off.
        assertFalse(prefs.getBoolean("parent_checkbox_pass", true));
        assertEquals(c.get().getString(R.string.toast_check_pass_desact), ShadowToast.getTextOfLatestToast());
    }
}

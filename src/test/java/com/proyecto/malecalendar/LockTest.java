/*
 * Checks the pattern lock flow: screens request a pattern through LockPatternActivity when started
 * or resumed, then act on the result it returns. setUp stores two patterns and a question in the
 * default preferences, and the request intent must carry them. Helpers press buttons by their
 * text, take the last started intent, and deliver a result while the asking screen is paused. The
 * tests cover the main screen passing and cancelling, the second pattern narrowing the list to one
 * entry, and other screens going home after a cancel or five wrong tries.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Job 15: a screen left and resumed with a pattern set asks for it on the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        People.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the values are in place before any activity reads them.
        prefs.edit().putString("pass", "1235").putString("pass2", "789").putString("list_preguntas", "Q?").commit();
    }

    /** Draws a pattern on the lock screen stand-in: presses its dots, then OK. */
    static void draw(Activity lock, String dots) {
        // Each character is one button label, pressed in string order, so "1253" and "1235" differ
        // only in order.
        for (char dot : dots.toCharArray()) {
            // The whole decor view is searched on every press, matching buttons by label only.
            button(lock.getWindow().getDecorView(), String.valueOf(dot)).performClick();
        }
        button(lock.getWindow().getDecorView(), "OK").performClick();
    }

    private static Button button(View view, String text) {
        // contentEquals compares against the CharSequence from getText without converting it
        // first.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Depth-first search in child order: the first match wins, and null comes back when no
        // button has that text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The lock screen the activity started last; fails when it started something else. */
    private static Intent asked(Activity screen) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockPatternActivity.class.getName(), intent.getComponent().getClassName());
        // Both the component and the action must match for the intent to count as a lock request.
        assertEquals(LockPatternActivity.v, intent.getAction());
        return intent;
    }

    /** The answer arrives while the screen is paused under the lock screen. */
    private static void answer(ActivityController<?> c, Intent asked, int code) {
        // Pausing first follows the platform order, where the result arrives before onResume.
        c.pause();
        shadowOf(c.get()).receiveResult(asked, code, new Intent().putExtra(LockPatternActivity.w, 0));
        c.resume();
        // Runs whatever was posted while resuming, so its effects are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertHome(Activity screen) {
        Intent home = shadowOf(screen).getNextStartedActivity();
        // An ACTION_MAIN intent with the HOME category means the screen sent the user to the
        // launcher.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void mainScreenAsksThePatternOnStartAndOnEveryReturn() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The looper is idled before reading started intents, so work posted during setup has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = asked(c.get());
        // The request carries both stored patterns and the question exactly as setUp wrote them.
        assertArrayEquals("1235".toCharArray(), ask.getCharArrayExtra(LockPatternActivity.y));
        assertArrayEquals("789".toCharArray(), ask.getCharArrayExtra(LockPatternActivity.z));
        assertEquals("Q?", ask.getStringExtra(LockPatternActivity.B));

        // The stand-in compares for real: a wrong drawing keeps it open, the first pattern passes.
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, ask).setup().get();
        // Right dots in the wrong order: the lock screen stays open.
        draw(lock, "1253");
        assertFalse(lock.isFinishing());
        draw(lock, "1235");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The lock screen's own result code is passed back to the main screen.
        answer(c, ask, shadowOf(lock).getResultCode());
        // A pass with the first pattern stores mod "v"; the second-pattern test expects "f".
        assertEquals("v", prefs.getString("mod", ""));
        // After a pass, nothing more is started.
        assertEquals(null, shadowOf(c.get()).getNextStartedActivity());

        // Left and resumed: asked again; a cancel closes the app.
        c.pause();
        c.resume();
        ask = asked(c.get());
        shadowOf(c.get()).receiveResult(ask, Activity.RESULT_CANCELED, new Intent().putExtra(LockPatternActivity.w, 0));
        // On the main screen a cancel finishes it, whereas the screens in the last test go home
        // instead.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void secondPatternShowsOnlyTheNovia() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -10);
        // Locale.US keeps the dd-MM-yyyy digits ASCII whatever the default locale is.
        String dia = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(start.getTime());
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Rows are written through the app's own helper (DBChicas, version 2) before MainActivity
        // starts, so the list loads them.
        SQLiteDatabase db = new DatabaseHelper(app, "DBChicas", null, 2).getWritableDatabase();
        // Ana gets the category from the novia resource and Bea gets "Rollo"; only Ana should stay
        // after the second pattern.
        for (String[] row : new String[][] {{"Ana", app.getString(R.string.novia)}, {"Bea", "Rollo"}}) {
            db.execSQL("INSERT INTO Chicas (nombre, categoria, dia, duracion, regularidad) VALUES (?,?,?,?,?)",
                    new Object[] {row[0], row[1], dia, "5 días", app.getString(R.string.Regul1)});
        }
        db.close();

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Both entries show before any lock result arrives.
        assertEquals(2, names(c.get()).size());
        answer(c, asked(c.get()), LockPatternActivity.RESULT_SECOND_PATTERN);
        assertEquals("f", prefs.getString("mod", ""));
        List<String> shown = names(c.get());
        assertEquals(1, shown.size());
        assertEquals("Ana", shown.get(0));
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Walks every attached fragment but reads names only from ChicasFragment lists.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChicasFragment) {
                ListView list = f.getView().findViewById(R.id.listChicas);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    names.add(((Chica) list.getAdapter().getItem(i)).nombre);
                }
            }
        }
        return names;
    }

    @Test
    public void otherScreensGoHomeAfterFiveWrongTriesOrACancel() {
        // About screen: five wrong drawings end the lock screen with result 2.
        ActivityController<AcercadeActivity> about = Robolectric.buildActivity(AcercadeActivity.class).setup();
        // A pause and resume after setup produce the lock request taken below.
        about.pause();
        about.resume();
        Intent ask = asked(about.get());
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, ask).setup().get();
        // Four wrong drawings keep the lock screen open; the fifth ends it.
        for (int i = 0; i < 4; i++) {
            draw(lock, "987");
        }
        assertFalse(lock.isFinishing());
        draw(lock, "987");
        assertTrue(lock.isFinishing());
        assertEquals(2, shadowOf(lock).getResultCode());
        // The lock screen's result intent is passed along with code 2.
        shadowOf(about.get()).receiveResult(ask, 2, shadowOf(lock).getResultIntent());
        assertHome(about.get());

        // Add screen (AddGirlFragment): a cancel.
        ActivityController<AltaActivity> add = Robolectric.buildActivity(AltaActivity.class).setup();
        add.pause();
        add.resume();
        ask = asked(add.get());
        // On the add screen a cancel leads to the home screen, unlike the main screen, which
        // finishes.
        shadowOf(add.get()).receiveResult(ask, Activity.RESULT_CANCELED, new Intent().putExtra(LockPatternActivity.w, 0));
        assertHome(add.get());
    }
}

/*
 * Drives MainActivity as the launcher starts it: a first start writes the start flags and hands
 * over to the tutorial; later starts show the three-page pager and the toolbar menu targets,
 * honour a notification extra and show the update notices once. setUp zeroes the static fields of
 * MainActivity and CalendarFragment that the tests touch, and stored preferences pick which start
 * path runs. Timed steps are driven by idling the main looper for a set number of milliseconds.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1-3: first start, main screen, update notices, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        MainActivity.lockOn = 0;
        MainActivity.pause = 0;
        CalendarFragment.needsDataReload = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Marks the first start as done. actu and actu2 at 0 make both update notices due, and at 1
     * mark them as already shown.
     */
    private void laterStart(int actu, int actu2) {
        // adsPer 0: consent already decided, so no consent dialog gets in the way.
        prefs.edit().putInt("primeraVez", 1).putInt("actu", actu).putInt("actu2", actu2)
                .putInt("adsPer", 0).commit();
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward and runs every task that becomes due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void firstStartStoresFlagsAndRunsTutorialIntoMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start the main screen finishes right away and leaves only the tutorial
        // running.
        assertTrue(main.isFinishing());
        assertEquals(1, prefs.getInt("primeraVez", 0));
        assertEquals(1, prefs.getInt("actu", 0));
        assertEquals(1, prefs.getInt("actu2", 0));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(AyudaActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("primera", help.getStringExtra("primeraV"));
        // 3000 ms is past the two-second notice delay, so a notice would have been started by now.
        idle(3000);
        assertNull("no update notice on a fresh install", shadowOf(main).getNextStartedActivity());

        AyudaActivity tutorial = Robolectric.buildActivity(AyudaActivity.class, help).setup().get();
        ViewFlipper flipper = tutorial.findViewById(R.id.viewflipperayudagen);
        Button next = tutorial.findViewById(R.id.nextpassayudagen);
        assertEquals(5, flipper.getChildCount());
        tutorial.onBackPressed();
        assertFalse("back does not close the tutorial", tutorial.isFinishing());
        // Four clicks move from page 0 to the last page, 4.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        assertEquals(4, flipper.getDisplayedChild());
        assertEquals(tutorial.getString(R.string.BtnComenzar), next.getText().toString());
        // On the last page the button finishes the tutorial and starts MainActivity.
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsTabsPagesAndMenu() {
        laterStart(1, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle(0) runs tasks already posted without moving the clock.
        idle(0);
        ViewPager pager = main.findViewById(R.id.container);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The pager opens on the middle tab, index 1, not on the first.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        List<Class<?>> pages = new ArrayList<>();
        // containsAll is used because the fragment manager may hold other fragments besides the
        // three pages.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            pages.add(f.getClass());
        }
        assertTrue(pages.containsAll(Arrays.asList(
                ChicasFragment.class, CalendarFragment.class, OverviewFragment.class)));
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        int[] items = {R.id.item1, R.id.item2, R.id.item3, R.id.item4};
        Class<?>[] screens = {AltaActivity.class, OpcionesActivity.class, AyudaActivity.class,
                AcercadeActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true when the item is handled; each item starts one
            // screen, taken in menu order.
            assertTrue(menu.performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(menu.performIdentifierAction(R.id.item44, 0));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // item44 opens a store page through a market: URI.
        assertEquals("market://details?id=com.proyecto.malecalendarpro", store.getDataString());
        // No store app: nothing opens and the lock stays armed.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(menu.performIdentifierAction(R.id.item44, 0));
        // lockOn, zeroed in setUp, must read 1 even after the launch failed.
        assertEquals(1, MainActivity.lockOn);
    }

    @Test
    public void notificationExtraOpensTipsPage() {
        laterStart(1, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notificacion", "SI");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The "notificacion" extra set to "SI" selects page 2 instead of the default page 1.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    // Native graphics measure the text, so the dialog window is laid out as on a device.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void updateNoticesShowOnceAfterTwoSecondsAndClose() {
        laterStart(0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1900 ms is just under the delay; the next 200 ms cross the two-second mark.
        idle(1900);
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(200);
        // getNextStartedActivity gives the latest first
        Intent second = shadowOf(main).getNextStartedActivity();
        Intent first = shadowOf(main).getNextStartedActivity();
        assertEquals(ActuActivity.class.getName(), first.getComponent().getClassName());
        // The first notice has no "actualiza" extra; the second carries "segunda".
        assertNull(first.getStringExtra("actualiza"));
        assertEquals("segunda", second.getStringExtra("actualiza"));
        // Both flags are set to 1 once the notices are started, which is what keeps them from
        // showing again.
        assertEquals(1, prefs.getInt("actu", 0));
        assertEquals(1, prefs.getInt("actu2", 0));

        String[] texts = {main.getString(R.string.actu_texto), main.getString(R.string.actu2_texto)};
        Intent[] notices = {first, second};
        for (int i = 0; i < 2; i++) {
            Activity actu = Robolectric.buildActivity(ActuActivity.class, notices[i]).setup().get();
            // The notice layout is the content view's first child, and its text is that layout's
            // second child.
            ViewGroup layout = (ViewGroup) ((ViewGroup) actu.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(texts[i], ((TextView) layout.getChildAt(1)).getText().toString());
            View ok = actu.findViewById(R.id.btnOkActu);
            assertTrue("the button shows in the notice's window", ok.getHeight() > 0);
            ok.performClick();
            assertTrue(actu.isFinishing());
        }

        // A fresh instance reads the flags written above, so neither notice is due.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000);
        assertNull("shown once only", shadowOf(again).getNextStartedActivity());
    }
}

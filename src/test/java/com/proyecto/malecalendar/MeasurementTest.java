/*
 * Exercises the measurement class a_2 through one instance built from the application. The test
 * writes values and reads them back, compares a counter before and after one call, and compares a
 * per-class count and two text results before and after a call that is given an activity.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.measurement.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 22: a_2 forwards each call to its delegate and returns what it gives. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    @Test
    public void callsReachTheDelegateAndComeBack() {
        a_2 m = a_2.a(RuntimeEnvironment.getApplication());

        m.a("app", "mt_colour", "red");
        // Reading with the prefix "mt_" must return the value just written under "mt_colour".
        assertEquals("red", m.a("mt_", "app", true).get("mt_colour"));

        Bundle p = new Bundle();
        p.putString("origin", "app");
        p.putString("name", "mt_cond");
        p.putString("value", "on");
        assertEquals("on", m.b(p).getString("value"));
        List<Bundle> found = m.a("app", "mt_cond");
        assertEquals(1, found.size());
        assertEquals("on", found.get(0).getString("value"));

        long before = m.a();
        m.a("mt_event", "app", new Bundle());
        // One call must raise the counter by exactly two.
        assertEquals(before + 2, m.a());

        // get() without setup gives an activity instance that has not gone through its lifecycle.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        int views = m.c(Activity.class.getName());
        m.a(activity, "Calendar", null);
        assertEquals("Calendar", m.d());
        assertEquals(Activity.class.getName(), m.e());
        // The count for the activity's class name rises by one after the call.
        assertEquals(views + 1, m.c(Activity.class.getName()));
    }
}

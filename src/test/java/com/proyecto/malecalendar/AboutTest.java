/*
 * Drives the about screen under Robolectric. The test reaches it from the main menu, then clicks
 * each link and button while a pattern is stored under "pass". For each click it checks the intent
 * started and whether a following pause and resume starts the lock screen. Every
 * getNextStartedActivity call consumes the next queued intent, so each assertion reads exactly
 * what the preceding click or resume produced, and a null means that step started nothing.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the about screen's links. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void linksOpenTheirPagesWithoutAskingThePattern() {
        // The three ints are stored before MainActivity is built, as in the other tests here, so
        // its setup already finds them set when it reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("primeraVez", 1).putInt("actu", 1).putInt("actu2", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.item4);
        // The menu item with id item4 must start the about activity next. Its intent is then
        // reused to build AcercadeActivity.
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AcercadeActivity.class.getName(), about.getComponent().getClassName());

        // The pattern is written after the main screen has run but before the about activity is
        // built, so the about screen finds a stored pattern when it checks on leaving.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pass", "123").commit();
        ActivityController<AcercadeActivity> c = Robolectric.buildActivity(AcercadeActivity.class, about).setup();
        AcercadeActivity act = c.get();
        ShadowActivity sa = shadowOf(act);

        String[] hosts = {"twitter.com", "www.facebook.com"};
        int[] ids = {R.id.acercaVinculo, R.id.acercaVinculo2};
        // Each link is a span inside a TextView. Clicking its first ClickableSpan must start
        // ACTION_VIEW with data equal to the span's URL and with the host at the same index in
        // hosts. The cast to URLSpan assumes the span is one.
        for (int i = 0; i < ids.length; i++) {
            TextView tv = act.findViewById(ids[i]);
            Spannable text = (Spannable) tv.getText();
            ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
            span.onClick(tv);
            Intent view = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(((URLSpan) span).getURL()), view.getData());
            assertEquals(hosts[i], view.getData().getHost());
            // A pause and resume right after a link opened must start nothing, so leaving through
            // a link does not ask the pattern. This holds separately for each link.
            c.pause().resume();
            assertNull(sa.getNextStartedActivity());
        }

        // Leaving with no link asks the pattern.
        c.pause().resume();
        // No link came before this pause, so the resume queues the lock screen.
        assertEquals(LockPatternActivity.class.getName(),
                sa.getNextStartedActivity().getComponent().getClassName());

        // The contact button wraps an ACTION_SEND in a chooser, and that intent carries exactly
        // one address in EXTRA_EMAIL.
        act.findViewById(R.id.acercaVinculoContacto).performClick();
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(1, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // checkActivities(true) makes the shadow report when no activity resolves a started
        // intent, so the contact click shows its no-client toast instead of a chooser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        act.findViewById(R.id.acercaVinculoContacto).performClick();
        assertEquals(act.getString(R.string.acerca_nocliente_email), ShadowToast.getTextOfLatestToast());
        // No store app: the rate link opens nothing, and leaving still asks the pattern.
        act.findViewById(R.id.acercaRateVinculo).performClick();
        c.pause().resume();
        assertEquals(LockPatternActivity.class.getName(),
                sa.getNextStartedActivity().getComponent().getClassName());
        // Resolution checking is switched off again, so the next rate click starts a VIEW intent
        // whose data is the market URI built from the package name.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        act.findViewById(R.id.acercaRateVinculo).performClick();
        assertEquals(Uri.parse("market://details?id=" + act.getPackageName()), sa.getNextStartedActivity().getData());

        act.findViewById(R.id.acercaVinculoPrivacyPolicy).performClick();
        Intent privacy = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://reviews.example/app/android-Example-App-Pro#seventh", privacy.getDataString());

        // The privacy button opens Acercadetalle inside the app, unlike the policy link above,
        // which opens an ACTION_VIEW.
        act.findViewById(R.id.acercaPrivacidad).performClick();
        assertEquals(Acercadetalle.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
    }
}

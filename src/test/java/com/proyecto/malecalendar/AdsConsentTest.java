/*
 * Checks the main screen's ad flow. On first start a list dialog asks for the ad choice and stores
 * its index under "adsPer". A loading dialog then stays about 1.7 s before the banner gets its
 * request. Time moves only when the main looper is idled for a given span, so every delay asserted
 * here is measured on that clock. Helpers find the loading dialog by title, count consent dialogs
 * by their list view, and read the banner's last AdRequest. With a pattern stored, nothing
 * ad-related appears until the lock screen returns RESULT_OK.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 19: consent dialog, its three choices, the interstitial and banner, ads behind the pattern. */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // lockOn and pause are static fields of MainActivity and outlive each test's activities,
        // so they are zeroed before every test.
        MainActivity.lockOn = 0;
        MainActivity.pause = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("primeraVez", 1).putInt("actu", 1).putInt("actu2", 1).commit();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due. With 0 it runs
     * only the tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return main;
    }

    /**
     * A null result means the banner has had no request yet, which the tests read as "no ad
     * loaded".
     */
    private static AdRequest banner(Activity main) {
        return ((AdView) main.findViewById(R.id.anuncioView)).getLastAdRequest();
    }

    /**
     * Returns the first shown dialog whose title equals the loading title, or null if none
     * matches. Callers check isShowing themselves.
     */
    private static Dialog loadingDialog(Activity main) {
        String title = main.getString(R.string.StartDialogLoadingGeneralTitle);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (title.contentEquals(shadowOf(d).getTitle())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Counts shown AlertDialogs that have a list view; these are the consent dialogs in these
     * tests. A count that stays at 1 after another start shows the choice was not asked again.
     */
    private static int consentDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                n++;
            }
        }
        return n;
    }

    /** The consent stand-in's dialog lists personalised, non-personalised, ad-free. */
    private static void chooseConsent(int which) {
        // Takes the newest AlertDialog, so it must follow the start that showed the consent list.
        // It checks that the list has three entries, then clicks entry which as a user would.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        assertEquals(3, consent.getListView().getCount());
        shadowOf(consent).clickOnItem(which);
    }

    @Test
    public void consentPersonalisedThenInterstitialAndBanner() {
        MainActivity main = start();
        assertEquals(1, consentDialogs());
        chooseConsent(0);
        // Choice 0 is stored as-is. The default 9 is a value that none of the three choices
        // stores.
        assertEquals(0, prefs.getInt("adsPer", 9));

        Dialog loading = loadingDialog(main);
        assertTrue(loading.isShowing());
        assertNull(banner(main));
        // At 1600 ms the banner still has no request. 100 ms more reaches 1700, and by then the
        // loading dialog is closed and the request made, which pins the delay between those two
        // marks.
        idle(1600);
        assertNull("the ad waits 1.7 s", banner(main));
        idle(100);
        assertFalse(loading.isShowing());
        assertNotNull(banner(main));
        // This first request still carries npa "1". The next start, with adsPer already 0, sends
        // no AdMob extras bundle at all.
        assertEquals("asked before the choice", "1",
                banner(main).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        // After a personalised choice lockOn stays 0. Only an ad-free choice that cannot start the
        // store leaves it at 1, as the end of the next test checks.
        assertEquals(0, MainActivity.lockOn);
        MainActivity next = start();
        idle(1700);
        assertNull(banner(next).getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void closingBeforeTheInterstitialShows() {
        // With adsPer already stored, no consent dialog appears and the loading dialog shows at
        // once. Destroying the activity before 1700 ms must leave the banner without any request.
        prefs.edit().putInt("adsPer", 0).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        assertTrue(loadingDialog(c.get()).isShowing());
        c.pause().stop().destroy();
        idle(1700);
        assertNull(banner(c.get()));
    }

    @Test
    public void nonPersonalisedAddsNpaAndAdFreeOpensStore() {
        start();
        chooseConsent(1);
        assertEquals(1, prefs.getInt("adsPer", 9));
        MainActivity next = start();
        assertEquals("not asked again", 1, consentDialogs());
        idle(1700);
        Bundle extras = banner(next).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));

        // Removing adsPer makes the next start ask again. Choice 2 opens the store page of the pro
        // package and stores nothing.
        prefs.edit().remove("adsPer").commit();
        MainActivity third = start();
        chooseConsent(2);
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.proyecto.malecalendarpro", store.getDataString());
        assertFalse(prefs.contains("adsPer"));
        // No store app: nothing opens and the lock stays armed.
        start();
        // The switch is made after the fourth start, so only the click below meets an unresolvable
        // intent. The third activity's application is the same application object the fourth
        // activity uses.
        shadowOf(third.getApplication()).checkActivities(true);
        chooseConsent(2);
        assertEquals(1, MainActivity.lockOn);
    }

    @Test
    public void withPatternAdsWaitForUnlock() {
        // A stored pattern plus a stored ad choice: the start launches the lock screen for a
        // result, and 2000 ms later there is still no loading dialog and no banner.
        prefs.edit().putString("pass", "123").putInt("adsPer", 0).commit();
        MainActivity main = start();
        Intent lock = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(group.pals.android.lib.ui.lockpattern.LockPatternActivity.class.getName(),
                lock.getComponent().getClassName());
        idle(2000);
        assertNull(loadingDialog(main));
        assertNull(banner(main));

        // A RESULT_OK from the lock screen stores mod "v" at once. The loading dialog shows only
        // after the looper runs, and the banner request follows 1700 ms later.
        shadowOf(main).receiveResult(lock, Activity.RESULT_OK, new Intent());
        assertEquals("v", prefs.getString("mod", ""));
        idle(0);
        assertTrue(loadingDialog(main).isShowing());
        idle(1700);
        assertNotNull(banner(main));
    }
}

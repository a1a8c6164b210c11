// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: an empty marker class, used only as the
// key of an AdRequest's network extras. No network; nothing is shown.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

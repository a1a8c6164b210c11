// Stand-in for the Google Mobile Ads SDK's AdListener: empty callbacks for ad events.
// No network; nothing is shown.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}

// Stand-in for the Google Mobile Ads SDK's InterstitialAd: a blank placeholder ad. loadAd reports
// onAdLoaded once (posted on the main looper); show reports onAdClosed. No network; nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // The callback goes to the listener set at delivery time, since callers may set it after loadAd.
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    // The placeholder ad draws nothing and closes at once.
    public void show() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}

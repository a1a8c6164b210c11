// Stand-in for the consent SDK's ConsentInformation: every update answers ConsentStatus.UNKNOWN
// (posted on the main looper), and the location counts as EEA-or-unknown. No network.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final ConsentInformation INSTANCE = new ConsentInformation();

    private ConsentInformation() {
    }

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    // No location is known here, so the answer is always true.
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}

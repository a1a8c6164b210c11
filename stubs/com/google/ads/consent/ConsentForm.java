// Stand-in for the consent SDK's ConsentForm: load() reports onConsentFormLoaded (posted on the
// main looper); show() opens a plain, non-cancelable AlertDialog listing the enabled options. No network.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private static final String LABEL_PERSONALIZED = "Personalised ads";
    private static final String LABEL_NON_PERSONALIZED = "Non-personalised ads";
    private static final String LABEL_AD_FREE = "Ad-free version";

    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private final boolean adFreeOption;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.personalizedOption = builder.personalizedOption;
        this.nonPersonalizedOption = builder.nonPersonalizedOption;
        this.adFreeOption = builder.adFreeOption;
    }

    /**
     * Reports loaded without loading anything and never calls onConsentFormError, whereas the
     * consent SDK first loads the form into a WebView and reports onConsentFormError when that
     * fails.
     */
    public void load() {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    // Options appear in the order personalised, non-personalised, ad-free, only those enabled.
    public void show() {
        final List<ConsentStatus> statuses = new ArrayList<>();
        final List<Boolean> adFree = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (personalizedOption) {
            labels.add(LABEL_PERSONALIZED);
            statuses.add(ConsentStatus.PERSONALIZED);
            adFree.add(false);
        }
        if (nonPersonalizedOption) {
            labels.add(LABEL_NON_PERSONALIZED);
            statuses.add(ConsentStatus.NON_PERSONALIZED);
            adFree.add(false);
        }
        if (adFreeOption) {
            labels.add(LABEL_AD_FREE);
            statuses.add(ConsentStatus.UNKNOWN);
            adFree.add(true);
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onConsentFormClosed(statuses.get(which), adFree.get(which));
                        }
                    }
                })
                .create();
        dialog.show();
        if (listener != null) {
            listener.onConsentFormOpened();
        }
    }

    public static class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            // privacyUrl is kept but never read here, while the consent SDK's form shows a link to
            // that policy.
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}

// Stand-in for the Google Mobile Ads SDK's InitializationStatus: a plain, empty status.
// No network; nothing is shown.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

// Stand-in for Google Mobile Ads' FullScreenContentCallback (an ad service that is not served here;
// plain stand-in): the callbacks the app overrides. No interstitial ever shows here, so none is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}

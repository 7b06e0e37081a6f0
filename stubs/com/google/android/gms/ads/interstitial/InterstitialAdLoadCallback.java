// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (an ad service that is not served here;
// plain stand-in): the callbacks the app overrides.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}

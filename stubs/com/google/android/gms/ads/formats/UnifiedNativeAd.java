// Stand-in for Google Mobile Ads' UnifiedNativeAd (an ad service that is not served here; plain
// stand-in). No native ad is ever loaded here, so there is no instance of it.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}

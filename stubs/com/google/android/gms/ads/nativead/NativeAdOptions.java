// Stand-in for Google Mobile Ads' NativeAdOptions (an ad service that is not served here; plain
// stand-in): no option is set by the app.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}

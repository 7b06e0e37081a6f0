// Stand-in for Google Mobile Ads' AdListener (an ad service that is not served here; plain stand-in):
// the callback the app overrides; the AdLoader stand-in calls onAdFailedToLoad with "no fill".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}

// Stand-in for Google Mobile Ads' AdError (an ad service that is not served here; plain stand-in).
package com.google.android.gms.ads;

public class AdError {
    public AdError(int code, String message) {
    }
}

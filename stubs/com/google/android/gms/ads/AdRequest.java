// Stand-in for Google Mobile Ads' AdRequest (an ad service that is not served here; plain stand-in).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

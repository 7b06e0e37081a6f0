// Stand-in for the native-ad template style (com.google.android.ads.nativetemplates, a sample library
// that is not served; plain stand-in): the app sets no style.
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
    private NativeTemplateStyle() {
    }

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}

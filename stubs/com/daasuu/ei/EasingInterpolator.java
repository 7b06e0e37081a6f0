// Stand-in for EasingInterpolator (com.daasuu:EasingInterpolator, which ShineButton needs and which is
// not served; small working replacement): an Interpolator computing the named easing curve.
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {
    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case QUART_OUT: {
                float rest = 1f - input;
                return 1f - rest * rest * rest * rest;
            }
            default:
                throw new IllegalStateException("unknown ease " + ease);
        }
    }
}

// Stand-in for EasingInterpolator's Ease enum (com.daasuu:EasingInterpolator, which ShineButton needs
// and which is not served; small working replacement): the one easing curve ShineButton names.
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}

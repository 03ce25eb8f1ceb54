/*
 * Converts dp to pixels with the display density, rounding to nearest: 10dp at density 1.5 gives
 * 15.
 */
package com.zalvatia.feature;

import android.content.Context;

/**
 * Density conversions.
 */
public class AfDensity {

    private AfDensity() {
    }

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}

package com.zalvatia.util.android;

import android.graphics.Point;
import android.view.View;

/**
 * Measuring views before layout.
 */
public class AfMeasure {

    private AfMeasure() {
    }

    /** The view's wanted size (x = width, y = height), measured without constraints. */
    public static Point measureView(View view) {
        // With UNSPECIFIED the size 0 is ignored, so the result can exceed any parent or the
        // screen.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}

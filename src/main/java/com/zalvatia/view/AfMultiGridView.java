package com.zalvatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pull-to-refresh wrapper around a GridView that shows a multi-choice adapter.
 */
public class AfMultiGridView extends AfGridView {

    public AfMultiGridView(GridView gridView) {
        // Goes through AfGridView so the existing grid is handed over via pending().
        super(gridView);
    }

    public AfMultiGridView(Context context) {
        super(context);
    }

    public AfMultiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Wraps a GridView for pull-to-refresh. A grid handed to the first constructor goes through
 * pending() during the super call and is taken back in onCreateTargetView; when none is pending, a
 * new GridView is created.
 */
package com.zalvatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pull-to-refresh wrapper around a GridView that is already in the layout.
 */
public class AfGridView extends AfRefreshAbsListView<GridView> {

    public AfGridView(GridView gridView) {
        super(pending(gridView));
    }

    public AfGridView(Context context) {
        super(context);
    }

    public AfGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView onCreateTargetView(Context context, AttributeSet attrs) {
        GridView view = takePendingTarget(GridView.class);
        return view != null ? view : new GridView(context);
    }
}

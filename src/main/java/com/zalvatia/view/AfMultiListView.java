package com.zalvatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh wrapper around a ListView that is already in the layout (the default wrapper for
 * lists, also used with multi-choice adapters).
 */
public class AfMultiListView extends AfRefreshAbsListView<ListView> {

    public AfMultiListView(ListView listView) {
        // pending() stores the list before the super constructor runs, so onCreateTargetView takes
        // it instead of building a new one.
        super(pending(listView));
    }

    public AfMultiListView(Context context) {
        super(context);
    }

    public AfMultiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView onCreateTargetView(Context context, AttributeSet attrs) {
        ListView view = takePendingTarget(ListView.class);
        // Built from a Context there is no pending view, so a fresh ListView is made.
        return view != null ? view : new ListView(context);
    }
}

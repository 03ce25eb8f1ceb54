package com.zalvatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh wrapper around a ListView that shows a tree adapter.
 */
public class AfTreeListView extends AfMultiListView {

    public AfTreeListView(ListView listView) {
        // Goes through AfMultiListView so the existing list is handed over via pending().
        super(listView);
    }

    public AfTreeListView(Context context) {
        super(context);
    }

    public AfTreeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

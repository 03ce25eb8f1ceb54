/*
 * Base list row that gives subclasses an AQuery named $ on the row's view, with $(id) selecting a
 * child. Before onHandle runs, $ is bound to the application context.
 */
package com.yx.flybox.framework.adapter;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.application.AfApplication;
import com.zalvatia.layoutbind.AfListItem;
import com.androidquery.AQuery;

public abstract class AbListItem<T> extends AfListItem<T>{

    protected AQuery $ = new AQuery(AfApplication.getApp());

    public AbListItem() {
        super();
    }

    public AbListItem(int layout) {
        super(layout);
    }

    @Override
    public void onHandle(AfView view) {
        // $ is rebound before super.onHandle, so any use of $ from there on targets this row's
        // view.
        $ = new AQuery(view.getView());
        super.onHandle(view);
    }

    protected AQuery $(int id){
        return $.id(id);
    }
}

/*
 * Wraps a page's ScrollView for pull-to-refresh with pull-down only. The page constructor looks
 * the view up by id and hands it through pending() to onCreateRefreshableView, and the header is
 * offered only while the scroll view is at its top.
 */
package com.zalvatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.view.pulltorefresh.AfPullToRefreshBase;

/**
 * Pull-to-refresh wrapper around a ScrollView of a page. As a task listener it closes its header
 * when the task ends.
 */
public class AfRefreshScorllView extends AfPullToRefreshBase<ScrollView> {

    public AfRefreshScorllView(AfPageable pageable, int scrollViewId) {
        super(pending(find(pageable, scrollViewId)));
    }

    public AfRefreshScorllView(Context context) {
        super(context);
    }

    public AfRefreshScorllView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static View find(AfPageable pageable, int id) {
        // If the id does not resolve to a ScrollView, a fresh ScrollView with no parent is wrapped
        // instead, so nothing in the page layout is swapped out.
        View view = pageable.findViewByID(id);
        return view instanceof ScrollView ? view : new ScrollView(pageable.getContext());
    }

    @Override
    protected ScrollView onCreateRefreshableView(Context context, AttributeSet attrs) {
        ScrollView view = takePendingTarget(ScrollView.class);
        return view != null ? view : new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return mTargetView.getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        return false;
    }
}

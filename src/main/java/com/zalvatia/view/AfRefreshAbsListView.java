/*
 * Wraps a list-like AbsListView (ListView, GridView or another subclass) in a pull-to-refresh
 * container. A subclass supplies the concrete view through onCreateTargetView, and
 * onCreateRefreshableView configures and returns it. Pull-down readiness depends on the refresh
 * switch and the list sitting at its top. Pull-up readiness depends on the footer flag set by
 * addMoreView and cleared by removeMoreView, plus the list reaching its bottom. Both edge tests
 * use a distance guess read by reflection, falling back to one computed from child rows, while the
 * remaining methods forward to mTargetView, with header and footer calls acting only on a
 * ListView.
 */
package com.zalvatia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalvatia.view.pulltorefresh.AfPullToRefreshBase;

import java.lang.reflect.Field;

/**
 * 支持下拉刷新的抽象List
 */
public abstract class AfRefreshAbsListView<T extends AbsListView> extends AfPullToRefreshBase<T> {

    /**
     * Holds the view built in onCreateRefreshableView; every other method here works through
     * mTargetView instead.
     */
    protected T mAbsListView;
    /**
     * Last adapter passed to setAdapter, null until the first call.
     */
    protected ListAdapter mAdapter = null;
    /**
     * Gates isReadyForPullUp; false until addMoreView, reset by removeMoreView.
     */
    protected boolean mIsNeedFooter = false;
    /**
     * Gates isReadyForPullDown; starts true and changes only through setRefreshable.
     */
    protected boolean mIsOpenRefresh = true;

    public AfRefreshAbsListView(Context context) {
        super(context);
    }

    public AfRefreshAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AfRefreshAbsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(ListAdapter adapter) {
        // AbsListView.setAdapter exists from HONEYCOMB on; below that only ListView and GridView
        // receive the adapter, so another AbsListView keeps its old one while mAdapter is still
        // replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTargetView.setAdapter(mAdapter = adapter);
        } else {
            mAdapter = adapter;
            if (mTargetView instanceof ListView) {
                ((ListView) mTargetView).setAdapter(mAdapter);
            }else if (mTargetView instanceof GridView) {
                ((GridView) mTargetView).setAdapter(mAdapter);
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mTargetView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mTargetView.setOnItemLongClickListener(listener);
    }

    /**
     * Every subclass view gets a zero cache color hint, no scrolling cache and no fading edge
     * before it is returned.
     */
    @Override
    @SuppressLint("NewApi") protected T onCreateRefreshableView(Context context, AttributeSet attrs) {

        // 创建并设置ListView
        mAbsListView = onCreateTargetView(context, attrs);

        // 设置一些滚动参数
        mAbsListView.setCacheColorHint(0);
        mAbsListView.setScrollingCacheEnabled(false);
        mAbsListView.setFadingEdgeLength(0);

        return mAbsListView;
    }

    /**
     * Called once from onCreateRefreshableView; the result must be non-null because it is
     * dereferenced right after.
     */
    protected abstract T onCreateTargetView(Context context, AttributeSet attrs);

    /**
     * Affects only the pull-down check; nothing is done to a refresh already in progress.
     */
    public void setRefreshable(boolean able) {
        mIsOpenRefresh = able;
    }

    @Override protected final boolean isReadyForPullDown() {
        // Pull-down is allowed only while refresh is on, the first item is visible, and the
        // first-position guess lies within 5 px of the list's top.
        return mIsOpenRefresh && mTargetView.getFirstVisiblePosition() == 0
                && 5 >= Math.abs(getFirstPositionDistanceGuess(mTargetView)
                        - mTargetView.getTop());
    }

    @Override protected final boolean isReadyForPullUp() {
        // Pull-up is allowed only after addMoreView(), and only when the last-position guess lies
        // within 5 px of the list's bottom edge.
        return mIsNeedFooter &&
                5 >= Math.abs(getLastPositionDistanceGuess(mTargetView)
                        - mTargetView.getBottom());
    }

    int getFirstPositionDistanceGuess(AbsListView parent) {
        try {
            // Reads a private AbsListView field by reflection, so it depends on that field
            // existing under this exact name. Where it does not, the same guess is made from the
            // first row: its top, less the rows above it.
            Field mFirstPositionDistanceGuess = AbsListView.class.getDeclaredField("mFirstPositionDistanceGuess");
            mFirstPositionDistanceGuess.setAccessible(true);
            return (Integer) mFirstPositionDistanceGuess.get(parent);
        } catch (Throwable e) {
            View first = parent.getChildAt(0);
            // Example: first row top 10, list padding top 4, first visible position 3, row height
            // 50 gives 10 - 4 - 150 = -144; with position 0 and the row resting on the padding the
            // result is 0, and an empty list also yields 0.
            return first == null ? 0 : first.getTop() - parent.getListPaddingTop()
                    - parent.getFirstVisiblePosition() * first.getHeight();
        }
    }

    int getLastPositionDistanceGuess(AbsListView parent) {
        try {
            Field mLastPositionDistanceGuess = AbsListView.class.getDeclaredField("mLastPositionDistanceGuess");
            mLastPositionDistanceGuess.setAccessible(true);
            return (Integer) mLastPositionDistanceGuess.get(parent);
        } catch (Throwable e) {
            // As above, from the last row: its bottom, plus the rows below it.
            View last = parent.getChildAt(parent.getChildCount() - 1);
            // Example: last row bottom 480, padding bottom 4, 20 items with position 9 last
            // visible, row height 50 gives 480 + 4 + 10 * 50 = 984, which isReadyForPullUp
            // compares against the list's bottom.
            return last == null ? 0 : last.getBottom() + parent.getListPaddingBottom()
                    + (parent.getCount() - 1 - parent.getLastVisiblePosition()) * last.getHeight();
        }
    }

    /**
     * Only enables the pull-up check; no footer view is added.
     */
    public final void addMoreView() {
        mIsNeedFooter = true;
    }

    public final void removeMoreView() {
        // The refresh is completed before pull-up is disabled.
        onRefreshComplete();
        mIsNeedFooter = false;
    }

    

//-----------------ListView相关Api----------------------

    /**
     * ListView Api
     * @see android.widget.AbsListView#getCount
     */
    public int getCount() {
        return mTargetView.getCount();
    }

    /**
     * ListView Api
     * @see android.widget.AbsListView#smoothScrollToPosition
     */
    public void smoothScrollToPosition(int position) {
        mTargetView.smoothScrollToPosition(position);
    }

    public int getHeaderViewsCount() {
        // A GridView or other non-ListView counts as having no headers.
        return (mTargetView instanceof ListView) ? ((ListView) mTargetView).getHeaderViewsCount(): 0;
    }

    public int getIndex(int position) {
        // Returns the position unchanged.
        return position;
    }

    public int getDataIndex(int position) {
        // With two ListView headers, position 5 maps to data index 3; positions inside the headers
        // come out negative.
        return (mTargetView instanceof ListView) ? position - ((ListView) mTargetView).getHeaderViewsCount(): position;
    }

    public void addHeaderView(View view) {
        addHeaderView(view, null, true);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        // For anything but a ListView the call is ignored and the view's layout params stay
        // untouched.
        if (mTargetView instanceof ListView) {
            // ListView needs AbsListView.LayoutParams, so other params are converted keeping their
            // width and height, and missing ones become full width with wrapped height.
            if (!(view.getLayoutParams() instanceof android.widget.AbsListView.LayoutParams)) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null) {
                    view.setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    view.setLayoutParams(new android.widget.AbsListView.LayoutParams(params));
                }
            }
            ((ListView) mTargetView).addHeaderView(view, data, isSelectable);
        }
    }

    public void addFooterView(View view) {
        addFooterView(view, null, true);
    }

    public void addFooterView(View view, Object data, boolean isSelectable) {
        // Same layout-param conversion as addHeaderView, and likewise ignored unless the view is a
        // ListView.
        if (mTargetView instanceof ListView) {
            if (!(view.getLayoutParams() instanceof android.widget.AbsListView.LayoutParams)) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null) {
                    view.setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    view.setLayoutParams(new android.widget.AbsListView.LayoutParams(params));
                }
            }
            ((ListView) mTargetView).addFooterView(view, data, isSelectable);
        }
    }

    public boolean removeHeaderView(View view) {
        // Returns false without doing anything when the view is not a ListView.
        return (mTargetView instanceof ListView) ? ((ListView) mTargetView).removeHeaderView(view): false;
    }

    public boolean removeFooterView(View view) {
        return (mTargetView instanceof ListView) ? ((ListView) mTargetView).removeFooterView(view): false;
    }

}

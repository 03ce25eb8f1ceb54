/*
 * Base activity that adds a title bar, optional pull-to-refresh around a ScrollView, and a
 * swipe-back gesture to every screen built on it. onCreate fills in the title and wraps the
 * annotated ScrollView after the framework has bound mTitlebar. setContentView routes every layout
 * through getContainer, which nests it in a SwipeBackLayout over a dimming shadow. While the
 * content is dragged, the swipe layout calls onViewPositionChanged, and a pull on the refresh view
 * calls onRefresh, which runs a timed task that reports back to it.
 */
package com.yx.flybox.framework.pager;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.annotation.view.BindViewModule;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.util.java.AfReflecter;
import com.zalvatia.util.java.AfStringUtil;
import com.zalvatia.view.AfRefreshScorllView;
import com.zalvatia.view.pulltorefresh.AfPullToRefreshBase;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindScorllView;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.module.ModuleTitlebar;
import com.yx.flybox.view.SwipeBackLayout;

public class AbActivity extends AfActivity implements AfPullToRefreshBase.OnRefreshListener, SwipeBackLayout.SwipeBackListener {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * Shorthand query bound to this activity; $(id) selects the view with that id and returns the
     * same AQuery for chained calls.
     */
    protected AQuery $ = new AQuery(this);
    protected AQuery $(int viewid) {
        return $.id(viewid);
    }

    @BindViewModule
    protected ModuleTitlebar mTitlebar;
    protected AfRefreshScorllView mRfScorllView;

    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        if (mTitlebar != null && mTitlebar.isValid()) {
            BindTitle title = AfReflecter.getAnnotation(this.getClass(), AbActivity.class, BindTitle.class);
            // A non-empty EXTRA_TITLE in the intent takes precedence over the class's BindTitle
            // value; with neither, the title bar keeps the title it already had.
            String _title = intent.getString(EXTRA_TITLE, "");
            if (AfStringUtil.isNotEmpty(_title)) {
                mTitlebar.setTitle(_title);
            } else if (title != null) {
                mTitlebar.setTitle(title.value());
            }
        }
        BindScorllView bind = AfReflecter.getAnnotation(this.getClass(), AbActivity.class, BindScorllView.class);
        // BindScorllView names a view id; refresh is added only when that id resolves to a
        // ScrollView, otherwise mRfScorllView stays null.
        if (bind != null) {
            ScrollView scroll = findViewById(bind.value(), ScrollView.class);
            if (scroll != null) {
                mRfScorllView = new AfRefreshScorllView(this, bind.value());
                mRfScorllView.setOnRefreshListener(this);
                mRfScorllView.getHeaderLayout().setBackgroundResource(R.color.gray_white);
            }
        }
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitlebar != null) {
            mTitlebar.setTitle(title.toString());
        }
    }

    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (mTitlebar != null) {
            mTitlebar.setTitle(titleId);
        }
    }

    @Override
    public boolean onMore() {
        return false;
    }

    @Override
    public boolean onRefresh() {
        class RefreshTask extends AfHandlerTask {
            protected boolean onHandle() {
                return false;
            }

            protected void onWorking() throws Exception {
                Thread.sleep(1000);
            }
        }
        // The base refresh loads nothing: the background step sleeps 1000 ms and onHandle returns
        // false, with mRfScorllView attached as the task's listener.
        return postTask(new RefreshTask()).setListener(mRfScorllView).prepare();
    }

    protected void phoneCall(String phone) {
        try {
            AfSkipActivity.call(this, phone);
        } catch (Exception e) {
            makeToastLong("跳转拨号页面失败", e);
        }
    }

    private ImageView mIvShadow;
    private SwipeBackLayout mSwipeBackLayout;

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(getContainer(view), params);
    }

    protected View getContainer(View view) {
        RelativeLayout container = new RelativeLayout(this);
        mSwipeBackLayout = new SwipeBackLayout(this);
        mSwipeBackLayout.setOnSwipeBackListener(this);
        mIvShadow = new ImageView(this);
        mIvShadow.setBackgroundColor(getResources().getColor(R.color.black_p50));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The shadow is added first so it sits beneath the swipe layout, filling the screen behind
        // the content as the content is dragged away.
        container.addView(mIvShadow, lp);
        container.addView(mSwipeBackLayout);
        mSwipeBackLayout.addView(view);

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        return container;
    }

    /**
     * Uses the swipe layout created in getContainer, so it can be called only after setContentView
     * has run.
     */
    public void setDragEdge(SwipeBackLayout.DragEdge dragEdge) {
        mSwipeBackLayout.setDragEdge(dragEdge);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // The shadow fades as the content leaves: at fractionScreen 0.25 its alpha is 0.75, and at
        // 1 it is 0.
        mIvShadow.setAlpha(1 - fractionScreen);
    }
}

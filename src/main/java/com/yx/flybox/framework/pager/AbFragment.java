/*
 * Base tab fragment that mirrors AbActivity for fragments: it provides an AQuery shorthand, fills
 * in the title bar and wraps an annotated ScrollView for pull-to-refresh once the view exists.
 * onCreateView rebinds $ to the inflated view, and onCreated then caches the logged-in user and
 * sets up the title bar and the refresh view. onRefresh and phoneCall work as in AbActivity, with
 * phoneCall going through the host activity.
 */
package com.yx.flybox.framework.pager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.annotation.view.BindViewModule;
import com.zalvatia.application.AfApplication;
import com.zalvatia.feature.AfBundle;
import com.zalvatia.fragment.AfTabFragment;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.view.AfRefreshScorllView;
import com.zalvatia.view.pulltorefresh.AfPullToRefreshBase;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindScorllView;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.module.ModuleTitlebar;

/**
 * 包含 ScrollView 下拉刷新
 */
public class AbFragment extends AfTabFragment implements AfPullToRefreshBase.OnRefreshListener {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * Bound to the application until onCreateView replaces it, so view lookups through $ target
     * this fragment's layout only after that.
     */
    protected AQuery $ = new AQuery(AfApplication.getApp());
    protected AQuery $(int viewid) {
        return $.id(viewid);
    }

    @BindViewModule
    protected ModuleTitlebar mTitlebar;
    protected AfRefreshScorllView mRfScorllView;
    protected LoginUser mLoginUser;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = super.onCreateView(inflater, container);
        $ =  new AQuery(view);
        return view;
    }

    @Override
    protected void onCreated(AfBundle intent, AfView container) throws Exception {
        super.onCreated(intent, container);

        mLoginUser = FlyBoxApplication.getFlyBoxApp().getLoginUser();

        if (mTitlebar != null && mTitlebar.isValid()) {
            // The left button is hidden for every fragment with a valid title bar; unlike
            // AbActivity, no EXTRA_TITLE is read here, only the class's own BindTitle.
            mTitlebar.hideLeftButton();
            if (getClass().isAnnotationPresent(BindTitle.class)) {
                BindTitle title = getClass().getAnnotation(BindTitle.class);
                mTitlebar.setTitle(title.value());
            }
        }
        // Annotations are read here with plain reflection on the runtime class, not through
        // AfReflecter as in AbActivity.
        if (getClass().isAnnotationPresent(BindScorllView.class)) {
            BindScorllView bind = getClass().getAnnotation(BindScorllView.class);
            ScrollView scroll = findViewById(bind.value(), ScrollView.class);
            if (scroll != null) {
                mRfScorllView = new AfRefreshScorllView(this, bind.value());
                mRfScorllView.setOnRefreshListener(this);
                mRfScorllView.getHeaderLayout().setBackgroundResource(R.color.gray_white);
            }
        }
    }

    /**
     * Only the title bar changes; the host activity's title is left alone.
     */
    public void setTitle(CharSequence title) {
        if (mTitlebar != null) {
            mTitlebar.setTitle(title.toString());
        }
    }

    public void setTitle(int titleId) {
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
        // Same 1000 ms wait as in AbActivity; no data is loaded.
        return postTask(new RefreshTask()).setListener(mRfScorllView).prepare();
    }

    protected void phoneCall(String phone) {
        try {
            AfSkipActivity.call(this.getAfActivity(), phone);
        } catch (Exception e) {
            makeToastLong("跳转拨号页面失败", e);
        }
    }
}

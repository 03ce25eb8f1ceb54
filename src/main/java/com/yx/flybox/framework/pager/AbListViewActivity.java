/*
 * Generic list screen base that requires a logged-in user and shares AbActivity's title bar and
 * swipe-back container. The constructor scopes the list cache key to the user, and onCreate sends
 * anyone who is not logged in to the login screen. The framework then builds the list through the
 * overridden factories: the adapter from BindItemLayout, and the list view, frame selector,
 * progress and no-data modules from this app's layout ids and module classes. Load errors and
 * empty results both switch to the no-data frame with a refresh listener attached.
 */
package com.yx.flybox.framework.pager;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvatia.activity.AfListViewActivity;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindViewModule;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.layoutbind.AfFrameSelector;
import com.zalvatia.layoutbind.AfModuleNodata;
import com.zalvatia.layoutbind.AfModuleProgress;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.util.java.AfReflecter;
import com.zalvatia.util.java.AfStringUtil;
import com.zalvatia.view.AfRefreshScorllView;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.activity.UserLoginActivity;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.adapter.AbListAdapter;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.module.ModuleNodata;
import com.yx.flybox.module.ModuleProgress;
import com.yx.flybox.module.ModuleTitlebar;
import com.yx.flybox.view.SwipeBackLayout;

import java.util.List;

@BindLayout(R.layout.activity_common_listview)
public abstract  class AbListViewActivity<T> extends AfListViewActivity<T> implements AbListAdapter.OnItemBindingListener<T>, SwipeBackLayout.SwipeBackListener {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public AbListViewActivity() {
        // Runs during construction, before onCreate: for a class marked MarkCache while a user is
        // logged in, the user id is appended to KEY_CACHELIST, so key K with user id 42 becomes
        // K42 and each account keeps its own cached list.
        MarkCache anno = AfReflecter.getAnnotation(getClass(), AbListViewActivity.class, MarkCache.class);
        if (anno != null && FlyBoxApplication.getFlyBoxApp().isUserLogin()) {
            KEY_CACHELIST = KEY_CACHELIST + FlyBoxApplication.getFlyBoxApp().getLoginUser().user.id;
        }
    }

    protected AQuery $ = new AQuery(this);
    protected AQuery $(int viewid) {
        return $.id(viewid);
    }

    @BindViewModule
    protected ModuleTitlebar mTitlebar;
    protected AfRefreshScorllView mRfScorllView;
    protected LoginUser mLoginUser;

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {

        mLoginUser = FlyBoxApplication.getFlyBoxApp().getLoginUser();
        // With no logged-in user, only the one-argument super.onCreate runs before the screen
        // finishes and opens the login screen; the return skips the title bar setup.
        if (mLoginUser == null) {
            super.onCreate(savedInstanceState);
            getActivity().finish();
            startActivity(UserLoginActivity.class);
            return;
        } else {
            super.onCreate(savedInstanceState, intent);
        }

        if (mTitlebar != null && mTitlebar.isValid()) {
            BindTitle title = AfReflecter.getAnnotation(this.getClass(), AbActivity.class, BindTitle.class);
            String _title = intent.getString(EXTRA_TITLE, "");
            // Title precedence matches AbActivity: a non-empty EXTRA_TITLE wins over BindTitle.
            if (AfStringUtil.isNotEmpty(_title)) {
                mTitlebar.setTitle(_title);
            } else if (title != null) {
                mTitlebar.setTitle(title.value());
            }
        }
    }


    @Override
    protected AfListAdapter<T> newAdapter(Context activity, List<T> ltdata) {
        // With BindItemLayout, every row uses that layout id and AbListAdapter calls onItemBinding
        // on this activity for each item; without it, the framework's default adapter is used.
        if (getClass().isAnnotationPresent(BindItemLayout.class)) {
            BindItemLayout bind = getClass().getAnnotation(BindItemLayout.class);
            return new AbListAdapter<T>(activity, ltdata, this, bind.value());
        }
        return super.newAdapter(activity, ltdata);
    }

    @Override
    protected AfListAdapter.IAfLayoutItem<T> getItemLayout(T data) {
        // Returns no per-item layout; rows for classes with BindItemLayout come from the adapter
        // built in newAdapter.
        return null;
    }

    @Override
    protected AbsListView findListView(AfPageable layout) {
        // The background colours are applied in a dispatched callback rather than inline and touch
        // mListView, while the list returned is the one found by id listview_list in the pageable
        // layout.
        AfApplication.dispatch(new AfDispatch() {
            @Override
            protected void onDispatch() {
                mListView.setBackgroundResource(R.color.colorBackgroudDark);
                AbsListView absView = mListView.getRefreshableView();
                absView.setBackgroundResource(R.color.colorBackgroud);
            }
        });
        return (AbsListView) layout.findViewByID(R.id.listview_list);
    }

    @Override
    protected AfFrameSelector newAfFrameSelector(AfPageable pageable) {
        return new AfFrameSelector(pageable, R.id.listview_frame);
    }

    @Override
    protected AfModuleProgress newModuleProgress(AfPageable pageable) {
        return new ModuleProgress(pageable);
    }

    @Override
    protected AfModuleNodata newModuleNodata(AfPageable pageable) {
        return new ModuleNodata(pageable);
    }

    @Override
    public void setLoadError(Throwable error) {
        // The error is shown as a long toast, then the no-data frame is given
        // mNodataRefreshListener and selected.
        makeToastLong(AfExceptionHandler.tip(error, "数据加载出现异常"));
        mNodata.setOnRefreshListener(mNodataRefreshListener);
        mSelector.selectFrame(mNodata);
    }

    @Override
    public void setNodata() {
        // Same frame and listener as setLoadError, without the toast.
        mSelector.selectFrame(mNodata);
        mNodata.setOnRefreshListener(mNodataRefreshListener);
    }

    /**
     * Empty by default; subclasses using BindItemLayout fill in each row here.
     */
    @Override
    public void onItemBinding(AQuery item, T data, int position) {

    }

    protected void phoneCall(String phone) {
        try {
            AfSkipActivity.call(this, phone);
        } catch (Exception e) {
            makeToastLong("跳转拨号页面失败", e);
        }
    }


    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(getContainer(view), params);
    }

    private ImageView mIvShadow;
    private SwipeBackLayout mSwipeBackLayout;

    /**
     * Same layering as AbActivity: a full-screen shadow first, then the swipe layout holding the
     * content; because this method is private, subclasses cannot replace it.
     */
    private View getContainer(View view) {
        RelativeLayout container = new RelativeLayout(this);
        mSwipeBackLayout = new SwipeBackLayout(this);
        mSwipeBackLayout.setOnSwipeBackListener(this);
        mIvShadow = new ImageView(this);
        mIvShadow.setBackgroundColor(getResources().getColor(R.color.black_p50));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(mIvShadow, lp);
        container.addView(mSwipeBackLayout);
        mSwipeBackLayout.addView(view);

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        return container;
    }

    /**
     * Needs mSwipeBackLayout from getContainer, so it can be called only after setContentView.
     */
    public void setDragEdge(SwipeBackLayout.DragEdge dragEdge) {
        mSwipeBackLayout.setDragEdge(dragEdge);
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // Alpha falls from 1 to 0 as the content is dragged off screen, for example 0.6 at
        // fractionScreen 0.4.
        mIvShadow.setAlpha(1 - fractionScreen);
    }
}

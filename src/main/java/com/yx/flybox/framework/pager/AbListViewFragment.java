/*
 * A base list fragment that fits the app's own layout, frame selector, progress and no-data
 * modules into the generic paged list fragment. Construction may tie the list cache key to the
 * logged-in user, and onCreateView then rebinds the shared AQuery to the fragment's root view.
 * Annotations on the concrete subclass drive two choices: BindTitle fills the title bar, and
 * BindItemLayout picks an adapter that calls back into onItemBinding for each row. A load error
 * and an empty result both end on the no-data frame, with its refresh listener attached so the
 * user can retry.
 */
package com.yx.flybox.framework.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.annotation.view.BindViewModule;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.feature.AfBundle;
import com.zalvatia.fragment.AfListViewFragmentImpl;
import com.zalvatia.layoutbind.AfFrameSelector;
import com.zalvatia.layoutbind.AfModuleNodata;
import com.zalvatia.layoutbind.AfModuleProgress;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.util.android.AfSkipActivity;
import com.zalvatia.util.java.AfReflecter;
import com.androidquery.AQuery;
import com.yx.flybox.R;
import com.yx.flybox.annotation.BindItemLayout;
import com.yx.flybox.annotation.BindTitle;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.framework.adapter.AbListAdapter;
import com.yx.flybox.module.ModuleNodata;
import com.yx.flybox.module.ModuleProgress;
import com.yx.flybox.module.ModuleTitlebar;

import java.util.List;

@BindLayout(R.layout.module_listcontent)
public abstract class AbListViewFragment<T> extends AfListViewFragmentImpl<T> implements AbListAdapter.OnItemBindingListener<T> {

    /**
     * This starts bound to the application context and is replaced in onCreateView by one rooted
     * at the fragment view, so $(id) lookups only find fragment views after that point.
     */
    protected AQuery $ = new AQuery(FlyBoxApplication.getApp());
    @BindViewModule
    protected ModuleTitlebar mTitlebar;

    public AbListViewFragment() {
        // Only when the subclass carries MarkCache and a user is logged in at construction time is
        // the user id appended to KEY_CACHELIST, giving each user a separate cache key; for user
        // id 42 the key gains the suffix "42".
        MarkCache mark = AfReflecter.getAnnotation(this.getClass(), AbListViewFragment.class, MarkCache.class);
        if (mark != null && FlyBoxApplication.getFlyBoxApp().isUserLogin()) {
            KEY_CACHELIST += FlyBoxApplication.getFlyBoxApp().getLoginUser().user.id;
        }
    }

    /**
     * Targets the view with this id under the current AQuery root, for chained AQuery calls.
     */
    protected AQuery $(int id) {
        return $.id(id);
    }

    protected void phoneCall(String phone) {
        // A failure to open the dialer is reported as a long toast instead of being thrown to the
        // caller.
        try {
            AfSkipActivity.call(getAfActivity(), phone);
        } catch (Exception e) {
            makeToastLong("跳转拨号页面失败", e);
        }
    }

    @Override
    protected View onCreateView(LayoutInflater layoutinflatew, ViewGroup viewgroup) {
        View view = super.onCreateView(layoutinflatew, viewgroup);
        $ = new AQuery(view);
        return view;
    }

    @Override
    protected void onCreated(AfBundle bundle, AfView view) throws Exception {
        super.onCreated(bundle, view);
        // The title bar is optional; when present its left button is always hidden, and a title is
        // only set when the concrete class has BindTitle.
        if (mTitlebar != null && mTitlebar.isValid()) {
            mTitlebar.hideLeftButton();
            if (this.getClass().isAnnotationPresent(BindTitle.class)) {
                BindTitle title = getClass().getAnnotation(BindTitle.class);
                mTitlebar.setTitle(title.value());
            }
        }
    }

    @Override
    public void onItemBinding(AQuery $, T model, int position) {
    }

    @Override
    public void setLoadError(Throwable ex) {
        // Shows the tip derived from the exception, with a generic load-failure message as
        // fallback, before switching frames.
        makeToastLong(AfExceptionHandler.tip(ex, "数据加载出现异常"));
        mNodata.setOnRefreshListener(mNodataRefreshListener);
        mSelector.selectFrame(mNodata);
    }

    @Override
    public void setNodata() {
        mSelector.selectFrame(mNodata);
        mNodata.setOnRefreshListener(mNodataRefreshListener);
    }

    @Override
    protected AfListAdapter.IAfLayoutItem<T> getItemLayout(T model) {
        return null;
    }

    @Override
    protected AfListAdapter<T> newAdapter(Context context, List<T> ltdata) {
        AfListAdapter adapter;
        // With BindItemLayout the adapter gets this fragment as its OnItemBindingListener and the
        // annotated row layout; without it the base adapter is used.
        if (getClass().isAnnotationPresent(BindItemLayout.class)) {
            BindItemLayout layout = getClass().getAnnotation(BindItemLayout.class);
            adapter = new AbListAdapter<T>(context, ltdata, this, layout.value());
        } else {
            adapter = super.newAdapter(context, ltdata);
        }
        return adapter;
    }

    @Override
    protected AbsListView findListView(AfPageable pageable) {
        // The background change is posted rather than run now, and mListView is read inside the
        // callback, after this method has returned the list view.
        AfApplication.dispatch(new AfDispatch() {
            @Override
            protected void onDispatch() {
                mListView.setBackgroundResource(R.color.colorBackgroudDark);
                mListView.getRefreshableView().setBackgroundResource(R.color.colorBackgroud);
            }
        });
        return (AbsListView) pageable.findViewByID(R.id.listview_list);
    }

    @Override
    protected AfFrameSelector newAfFrameSelector(AfPageable page) {
        // Content, progress and no-data frames are switched inside the R.id.listview_frame
        // container.
        return new AfFrameSelector(page, R.id.listview_frame);
    }

    @Override
    protected AfModuleProgress newModuleProgress(AfPageable page) {
        return new ModuleProgress(page);
    }

    @Override
    protected AfModuleNodata newModuleNodata(AfPageable page) {
        return new ModuleNodata(page);
    }
}

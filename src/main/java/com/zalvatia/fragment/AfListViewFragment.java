package com.zalvatia.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.feature.AfBundle;
import com.zalvatia.helper.java.AfTimeSpan;
import com.zalvatia.layoutbind.AfFrameSelector;
import com.zalvatia.layoutbind.AfModuleNodata;
import com.zalvatia.layoutbind.AfModuleProgress;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.view.AfGridView;
import com.zalvatia.view.AfMultiListView;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.pulltorefresh.AfPullToRefreshBase;
import com.zalvatia.view.treeview.AfTreeViewAdapter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment showing one paged list: loads it on a worker (from the @MarkCache cache when fresh),
 * pulls down to refresh, pulls up for the next page, and switches between the progress, no-data
 * and list frames. AfListViewFragmentImpl supplies the default views.
 */
public abstract class AfListViewFragment<T> extends AfTabFragment implements
        AfPullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /** Task type of a (re)load of the first page; subclasses treat 100 as "replace". */
    public static final int TASK_REFRESH = 100;
    /** Task type of a load of the next page. */
    public static final int TASK_MORE = 101;
    /** Default page size. */
    public static final int PAGE_SIZE = 20;

    protected static final String KEY_CACHETIME = "KEY_CACHETIME";
    /** Name of the cache and key of the cached list; subclass constructors may extend it. */
    protected String KEY_CACHELIST = getClass().getName();
    /** The list element class when @MarkCache is on the class chain, otherwise null. */
    protected Class<T> mCacheClazz = getClass().isAnnotationPresent(MarkCache.class) ? findElementClass() : null;
    /** How long the cache counts as fresh. */
    protected AfTimeSpan mCacheSpan = AfTimeSpan.FromHours(1);

    protected AfRefreshAbsListView<? extends AbsListView> mListView;
    protected AfListAdapter<T> mAdapter;
    protected AfFrameSelector mSelector;
    protected AfModuleProgress mProgress;
    protected AfModuleNodata mNodata;
    /** Reloads the list from the no-data frame. */
    protected View.OnClickListener mNodataRefreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setLoading();
            onRefresh();
        }
    };

    @Override
    protected void onCreated(AfBundle bundle, AfView view) throws Exception {
        super.onCreated(bundle, view);
        mSelector = newAfFrameSelector(this);
        mProgress = newModuleProgress(this);
        mNodata = newModuleNodata(this);
        mListView = newAfListView(this);
        mListView.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        if (mAdapter != null && !mAdapter.isEmpty()) {
            // The view was recreated: show the list already loaded.
            setData(mAdapter);
            return;
        }
        setLoading();
        // Posted, so the subclass's own onCreated code runs before the first load.
        AfApplication.dispatch(new AfDispatch() {
            @Override
            protected void onDispatch() {
                if (!isRecycled()) {
                    postTask(new AbListViewTask(TASK_REFRESH, new Page(PAGE_SIZE, 0), true));
                }
            }
        });
    }

    // ------------------------------------------------------------------ factories

    /** The list view of the layout. */
    protected abstract AbsListView findListView(AfPageable pageable);

    /** Wraps the list view for pull-to-refresh and paging. */
    protected AfRefreshAbsListView<? extends AbsListView> newAfListView(AfPageable pageable) {
        AbsListView view = findListView(pageable);
        if (view instanceof GridView) {
            return new AfGridView((GridView) view);
        }
        return new AfMultiListView((ListView) view);
    }

    /** The frame that holds the list, progress and no-data views (may be null). */
    protected abstract AfFrameSelector newAfFrameSelector(AfPageable pageable);

    protected abstract AfModuleProgress newModuleProgress(AfPageable pageable);

    protected abstract AfModuleNodata newModuleNodata(AfPageable pageable);

    /** The adapter for loaded data; by default rows come from getItemLayout. */
    protected AfListAdapter<T> newAdapter(Context context, List<T> ltdata) {
        return new AfListAdapter<T>(context, ltdata) {
            @Override
            protected IAfLayoutItem<T> getItemLayout(T data) {
                return AfListViewFragment.this.getItemLayout(data);
            }
        };
    }

    protected abstract AfListAdapter.IAfLayoutItem<T> getItemLayout(T data);

    /** Loads one page on a worker; task is TASK_REFRESH or TASK_MORE. */
    protected abstract List<T> onTaskListByPage(Page page, int task) throws Exception;

    // ------------------------------------------------------------------ states

    public void setLoading() {
        if (mSelector != null && mProgress != null) {
            mSelector.selectFrame(mProgress);
        }
    }

    public void setNodata() {
        if (mSelector != null && mNodata != null) {
            mSelector.selectFrame(mNodata);
        }
        if (mNodata != null) {
            mNodata.setOnRefreshListener(mNodataRefreshListener);
        }
    }

    public void setLoadError(Throwable ex) {
        makeToastLong("数据加载出现异常", ex);
        setNodata();
    }

    public void setData(AfListAdapter<T> adapter) {
        mAdapter = adapter;
        mListView.setAdapter(adapter);
        if (mSelector != null) {
            mSelector.selectFrame(mListView);
        }
    }

    /** Puts the item at the head of the list, creating the adapter if needed. */
    public void addData(T item) {
        if (mAdapter == null) {
            List<T> list = new ArrayList<>();
            list.add(item);
            setData(newAdapter(getContext(), list));
        } else {
            mAdapter.add(0, item);
            if (mSelector != null) {
                mSelector.selectFrame(mListView);
            }
        }
    }

    // ------------------------------------------------------------------ refresh / more

    @Override
    public boolean onRefresh() {
        if (mListView == null || isRecycled()) {
            return false;
        }
        postTask(new AbListViewTask(TASK_REFRESH, new Page(PAGE_SIZE, 0), false));
        return true;
    }

    @Override
    public boolean onMore() {
        if (mListView == null || isRecycled()) {
            return false;
        }
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        postTask(new AbListViewTask(TASK_MORE, new Page(PAGE_SIZE, count), false));
        return true;
    }

    /**
     * A first-page load finished (on the main thread). isModel: the list was showing when the task
     * was posted (a pull-down rather than a first load).
     */
    protected boolean onRefreshed(AbListViewTask task, boolean isModel, List<T> ltdata) {
        if (task.isFinish()) {
            if (ltdata.isEmpty()) {
                if (mAdapter != null) {
                    mAdapter.set(ltdata);
                } else {
                    // an empty adapter stays on the list, so rows added later (e.g. a new folder) show
                    setData(newAdapter(getContext(), ltdata));
                }
                setNodata();
            } else if (mAdapter == null) {
                setData(newAdapter(getContext(), ltdata));
            } else {
                mAdapter.set(ltdata);
                setData(mAdapter);
            }
            setMoreShow(task, ltdata);
            if (task.mTaskError != null) {
                makeToastLong("刷新失败，显示的是缓存数据", task.mTaskError);
            }
        } else if (isModel) {
            makeToastLong("刷新失败", task.mException);
        } else {
            setLoadError(task.mException);
        }
        mListView.onRefreshComplete();
        return true;
    }

    /** A next-page load finished (on the main thread). */
    protected boolean onMored(AbListViewTask task, boolean isFinish, List<T> ltdata) {
        if (isFinish) {
            if (mAdapter == null) {
                if (!ltdata.isEmpty()) {
                    setData(newAdapter(getContext(), ltdata));
                }
            } else if (isAppended(mAdapter.getList(), ltdata)) {
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.addAll(ltdata);
            }
            setMoreShow(task, ltdata);
        } else {
            makeToastLong("加载更多失败", task.mException);
        }
        mListView.onRefreshComplete();
        return true;
    }

    /** Shows the "more" footer when a full page came back; returns whether it is shown. */
    protected boolean setMoreShow(AbListViewTask task, List<T> ltdata) {
        if (ltdata.size() >= task.mTaskPage.MaxResult) {
            mListView.addMoreView();
            return true;
        }
        mListView.removeMoreView();
        return false;
    }

    // ------------------------------------------------------------------ cache

    /** The cached list, or null; isCheckExpired: only when younger than mCacheSpan. Worker thread. */
    protected List<T> onTaskLoad(boolean isCheckExpired) {
        if (mCacheClazz == null) {
            return null;
        }
        AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHELIST);
        if (isCheckExpired) {
            Date time = caches.getDate(KEY_CACHETIME, new Date(0));
            if (AfTimeSpan.FromDate(time, new Date()).GreaterThan(mCacheSpan)) {
                return null;
            }
        }
        List<T> list = caches.getList(KEY_CACHELIST, mCacheClazz);
        return list == null || list.isEmpty() ? null : list;
    }

    /** Saves a freshly loaded list (after a refresh). */
    protected void onTaskPutCache(List<T> ltdata) {
        if (mCacheClazz != null) {
            AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHELIST);
            caches.putList(KEY_CACHELIST, ltdata);
            caches.put(KEY_CACHETIME, new Date());
        }
    }

    /** Appends a further page to the cached list (after a "more"). */
    protected void onTaskPushCache(List<T> ltdata) {
        if (mCacheClazz != null) {
            AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHELIST);
            List<T> list = caches.getList(KEY_CACHELIST, mCacheClazz);
            list.addAll(ltdata);
            caches.putList(KEY_CACHELIST, list);
        }
    }

    /** Saves the list currently shown. */
    public void putCache() {
        if (mAdapter != null) {
            onTaskPutCache(mAdapter.getList());
        }
    }

    // ------------------------------------------------------------------ clicks

    /** A click on a data row; index is the data index. */
    protected void onItemClick(T model, int index) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AfListAdapter<T> adapter = mAdapter;
        int index = mListView == null ? -1 : mListView.getDataIndex(position);
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return;
        }
        if (adapter instanceof AfTreeViewAdapter) {
            ((AfTreeViewAdapter<T>) adapter).onItemClick(index);
        } else if (adapter instanceof AfMultiChoiceAdapter
                && ((AfMultiChoiceAdapter<T>) adapter).isMultiChoiceMode()) {
            ((AfMultiChoiceAdapter<T>) adapter).onItemClick(index);
        } else {
            onItemClick(adapter.getItemAt(index), index);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AfListAdapter<T> adapter = mAdapter;
        int index = mListView == null ? -1 : mListView.getDataIndex(position);
        if (adapter instanceof AfMultiChoiceAdapter && index >= 0 && index < adapter.getCount()) {
            return ((AfMultiChoiceAdapter<T>) adapter).beginMultiChoice(index);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    // ------------------------------------------------------------------ the task

    /** Loads the first page (TASK_REFRESH) or the next one (TASK_MORE). */
    public class AbListViewTask extends AfHandlerTask {

        public final int mTaskType;
        public final Page mTaskPage;
        /** The first load: try the cache before the server, and fall back to a stale cache. */
        protected final boolean mTaskFirst;
        /** Whether the list was showing when the task was posted. */
        protected final boolean mTaskModel;
        protected List<T> mTaskData;
        /** The server error when a stale cache was shown instead. */
        protected Throwable mTaskError;

        public AbListViewTask(int type, Page page, boolean first) {
            mTaskType = type;
            mTaskPage = page;
            mTaskFirst = first;
            mTaskModel = !first && isListShown(mListView);
        }

        @Override
        protected void onWorking() throws Exception {
            if (mTaskFirst) {
                mTaskData = onTaskLoad(true);
                if (mTaskData != null && !mTaskData.isEmpty()) {
                    return;
                }
            }
            try {
                mTaskData = onTaskListByPage(mTaskPage, mTaskType);
            } catch (Exception e) {
                List<T> stale = mTaskFirst ? onTaskLoad(false) : null;
                if (stale == null || stale.isEmpty()) {
                    throw e;
                }
                mTaskData = stale;
                mTaskError = e;
                return;
            }
            if (mTaskData == null) {
                mTaskData = new ArrayList<>();
            }
            if (mTaskType == TASK_REFRESH) {
                onTaskPutCache(mTaskData);
            } else {
                onTaskPushCache(mTaskData);
            }
        }

        @Override
        protected boolean onHandle() {
            if (isRecycled() || mListView == null) {
                return true;
            }
            List<T> data = mTaskData == null ? new ArrayList<T>() : mTaskData;
            if (mTaskType == TASK_MORE) {
                return onMored(this, isFinish(), data);
            }
            return onRefreshed(this, mTaskModel, data);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** True when the page's rows are already the tail of the adapter's list (appended in place). */
    static <E> boolean isAppended(List<E> list, List<E> page) {
        if (list == page || page.isEmpty()) {
            return true;
        }
        return list.size() >= page.size() && list.get(list.size() - 1) == page.get(page.size() - 1);
    }

    /** True when the view and its ancestors are visible. */
    static boolean isListShown(View view) {
        if (view == null) {
            return false;
        }
        for (View v = view; v != null; ) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    /** The first AbsListView under view, depth first. */
    static AbsListView findAbsListView(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView found = findAbsListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The element class T, from the first class argument in the generic superclass chain. */
    @SuppressWarnings("unchecked")
    private Class<T> findElementClass() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) type).getActualTypeArguments();
                if (args.length > 0 && args[0] instanceof Class) {
                    return (Class<T>) args[0];
                }
            }
        }
        return null;
    }
}

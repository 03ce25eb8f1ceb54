package com.zalvatia.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.feature.AfIntent;
import com.zalvatia.helper.java.AfTimeSpan;
import com.zalvatia.layoutbind.AfFrameSelector;
import com.zalvatia.layoutbind.AfModuleNodata;
import com.zalvatia.layoutbind.AfModuleProgress;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.thread.AfHandlerTask;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.pulltorefresh.AfPullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A page showing one paged list: loads it on a worker (from the @MarkCache cache when fresh),
 * pulls down to refresh, pulls up for the next page, and switches between the progress, no-data
 * and list frames.
 */
public abstract class AfListViewActivity<T> extends AfActivity implements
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
    protected Class<T> mCacheClazz = AfListViewHelper.cacheClass(getClass());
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
            // Shows progress first. onRefresh posts a non-first load, so no cache is read and a
            // failure reaches the no-data frame.
            setLoading();
            onRefresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState, AfIntent intent) throws Exception {
        super.onCreate(savedInstanceState, intent);
        // Order matters: the frame views exist before the list is wrapped. The factories return
        // null by default, in which case frame switching does nothing and only the list is shown.
        mSelector = newAfFrameSelector(this);
        mProgress = newModuleProgress(this);
        mNodata = newModuleNodata(this);
        mListView = newAfListView(this);
        mListView.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The progress frame is up before the first load is posted.
        setLoading();
        // Posted, so the subclass's own onCreate code runs before the first load.
        AfApplication.dispatch(new AfDispatch() {
            @Override
            protected void onDispatch() {
                // The page may have been destroyed by the time the dispatch runs.
                if (!isRecycled()) {
                    // The first load, with first=true: fresh cache, then the server, then a stale
                    // cache on error.
                    postTask(new AbListViewTask(TASK_REFRESH, new Page(PAGE_SIZE, 0), true));
                }
            }
        });
    }

    // ------------------------------------------------------------------ factories

    /** The list view of the layout; by default the first AbsListView in the content. */
    protected AbsListView findListView(AfPageable pageable) {
        // Searches the whole decor view, so the pageable argument is not used.
        return AfListViewHelper.findAbsListView(getWindow().getDecorView());
    }

    /** Wraps the list view for pull-to-refresh and paging. */
    protected AfRefreshAbsListView<? extends AbsListView> newAfListView(AfPageable pageable) {
        return AfListViewHelper.wrap(findListView(pageable));
    }

    /** The frame that holds the list, progress and no-data views; none by default. */
    protected AfFrameSelector newAfFrameSelector(AfPageable pageable) {
        return null;
    }

    protected AfModuleProgress newModuleProgress(AfPageable pageable) {
        return null;
    }

    protected AfModuleNodata newModuleNodata(AfPageable pageable) {
        return null;
    }

    /** The adapter for loaded data; by default rows come from getItemLayout. */
    protected AfListAdapter<T> newAdapter(Context context, List<T> ltdata) {
        return new AfListAdapter<T>(context, ltdata) {
            @Override
            protected IAfLayoutItem<T> getItemLayout(T data) {
                return AfListViewActivity.this.getItemLayout(data);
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
        // The reload listener is set even when there is no selector.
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
        // The list frame is selected only when a selector exists.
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
            setData(newAdapter(this, list));
        } else {
            // Inserted at the head. If the no-data frame was showing, the list is selected again.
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
        // Always the first page and not a first load, so a pull-down goes straight to the server
        // and gets no stale-cache fallback.
        postTask(new AbListViewTask(TASK_REFRESH, new Page(PAGE_SIZE, 0), false));
        return true;
    }

    @Override
    public boolean onMore() {
        if (mListView == null || isRecycled()) {
            return false;
        }
        // The next page's second argument is the current row count, e.g. 40 after two full pages.
        // Rows put by addData also count.
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        postTask(new AbListViewTask(TASK_MORE, new Page(PAGE_SIZE, count), false));
        return true;
    }

    /**
     * A first-page load finished (on the main thread). isModel: the list was showing when the task
     * was posted (a pull-down rather than a first load).
     */
    protected boolean onRefreshed(AbListViewTask task, boolean isModel, List<T> ltdata) {
        // A finished task carries data from the cache or the server. mTaskError is set when that
        // data is a stale cache shown after a server error.
        if (task.isFinish()) {
            // An empty result empties an existing adapter and shows the no-data frame.
            if (ltdata.isEmpty()) {
                if (mAdapter != null) {
                    mAdapter.set(ltdata);
                }
                setNodata();
            } else if (mAdapter == null) {
                setData(newAdapter(this, ltdata));
            } else {
                mAdapter.set(ltdata);
                // setData again re-selects the list frame, which may have been replaced by
                // no-data.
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
        // Ends the pull state in every branch.
        mListView.onRefreshComplete();
        return true;
    }

    /** A next-page load finished (on the main thread). */
    protected boolean onMored(AbListViewTask task, boolean isFinish, List<T> ltdata) {
        if (isFinish) {
            if (mAdapter == null) {
                // An empty next page with no adapter leaves the frames as they are.
                if (!ltdata.isEmpty()) {
                    setData(newAdapter(this, ltdata));
                }
            } else {
                AfListViewHelper.addPage(mAdapter, ltdata);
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
        return AfListViewHelper.setMoreShow(mListView, task.mTaskPage, ltdata);
    }

    // ------------------------------------------------------------------ cache

    /** The cached list, or null; isCheckExpired: only when younger than mCacheSpan. Worker thread. */
    protected List<T> onTaskLoad(boolean isCheckExpired) {
        return AfListViewHelper.loadCache(mCacheClazz, KEY_CACHELIST, KEY_CACHETIME, mCacheSpan, isCheckExpired);
    }

    /** Saves a freshly loaded list (after a refresh). */
    protected void onTaskPutCache(List<T> ltdata) {
        AfListViewHelper.putCache(mCacheClazz, KEY_CACHELIST, KEY_CACHETIME, ltdata);
    }

    /** Appends a further page to the cached list (after a "more"). */
    protected void onTaskPushCache(List<T> ltdata) {
        AfListViewHelper.pushCache(mCacheClazz, KEY_CACHELIST, ltdata);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read once, so the index and getItemAt use the same adapter.
        AfListAdapter<T> adapter = mAdapter;
        int index = AfListViewHelper.onItemClick(adapter, mListView, position);
        // A negative index means the position is not a data row, and it is ignored.
        if (index >= 0) {
            onItemClick(adapter.getItemAt(index), index);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return AfListViewHelper.onItemLongClick(mAdapter, mListView, position);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // Back first closes multi-choice mode. The page goes back only when that mode is off or
        // closing it returns false.
        if (mAdapter instanceof AfMultiChoiceAdapter
                && ((AfMultiChoiceAdapter<?>) mAdapter).isMultiChoiceMode()
                && ((AfMultiChoiceAdapter<?>) mAdapter).closeMultiChoice()) {
            return;
        }
        super.onBackPressed();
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
            // Read when the task is created on the posting thread, not when the result arrives.
            mTaskModel = !first && AfListViewHelper.isListShown(mListView);
        }

        @Override
        protected void onWorking() throws Exception {
            if (mTaskFirst) {
                // Only a fresh, non-empty cache ends the first load. An empty cache falls through
                // to the server.
                mTaskData = onTaskLoad(true);
                if (mTaskData != null && !mTaskData.isEmpty()) {
                    return;
                }
            }
            try {
                mTaskData = onTaskListByPage(mTaskPage, mTaskType);
            } catch (Exception e) {
                // The stale-cache fallback applies only to the first load. Refresh and more errors
                // are rethrown.
                List<T> stale = mTaskFirst ? onTaskLoad(false) : null;
                if (stale == null || stale.isEmpty()) {
                    throw e;
                }
                mTaskData = stale;
                mTaskError = e;
                // Returns before saving, so the stale list is not written back and its cache time
                // stays unchanged.
                return;
            }
            if (mTaskData == null) {
                // A null from the server is treated as an empty page and is still saved.
                mTaskData = new ArrayList<>();
            }
            if (mTaskType == TASK_REFRESH) {
                // A refresh replaces the cache; a more appends to it.
                onTaskPutCache(mTaskData);
            } else {
                onTaskPushCache(mTaskData);
            }
        }

        @Override
        protected boolean onHandle() {
            // The page is gone, so the result is dropped.
            if (isRecycled() || mListView == null) {
                return true;
            }
            // mTaskData is still null when the worker threw before assigning it.
            List<T> data = mTaskData == null ? new ArrayList<T>() : mTaskData;
            if (mTaskType == TASK_MORE) {
                // A more gets isFinish; a refresh gets whether the list was showing when the task
                // was posted.
                return onMored(this, isFinish(), data);
            }
            return onRefreshed(this, mTaskModel, data);
        }
    }
}

package com.zalvatia.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.mark.MarkCache;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.helper.java.AfTimeSpan;
import com.zalvatia.view.AfGridView;
import com.zalvatia.view.AfMultiListView;
import com.zalvatia.view.AfRefreshAbsListView;
import com.zalvatia.view.multichoice.AfMultiChoiceAdapter;
import com.zalvatia.view.treeview.AfTreeViewAdapter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * The list/paging code shared by AfListViewActivity and AfListViewFragment: the parts that depend
 * only on their arguments. Both bases delegate to it, so their subclasses see no new members.
 */
public final class AfListViewHelper {

    private AfListViewHelper() {
    }

    // ------------------------------------------------------------------ views

    /** Wraps the list view for pull-to-refresh and paging. */
    public static AfRefreshAbsListView<? extends AbsListView> wrap(AbsListView view) {
        if (view instanceof GridView) {
            return new AfGridView((GridView) view);
        }
        return new AfMultiListView((ListView) view);
    }

    /** Shows the "more" footer when a full page came back; returns whether it is shown. */
    public static boolean setMoreShow(AfRefreshAbsListView<?> listView, Page page, List<?> ltdata) {
        if (ltdata.size() >= page.MaxResult) {
            listView.addMoreView();
            return true;
        }
        listView.removeMoreView();
        return false;
    }

    // ------------------------------------------------------------------ cache

    /**
     * The cached list under name, or null; null too when clazz is null (no @MarkCache) or, with
     * isCheckExpired, when the list is older than span.
     */
    public static <T> List<T> loadCache(Class<T> clazz, String name, String timeKey, AfTimeSpan span,
                                        boolean isCheckExpired) {
        if (clazz == null) {
            return null;
        }
        AfPrivateCaches caches = AfPrivateCaches.getInstance(name);
        if (isCheckExpired) {
            Date time = caches.getDate(timeKey, new Date(0));
            if (AfTimeSpan.FromDate(time, new Date()).GreaterThan(span)) {
                return null;
            }
        }
        List<T> list = caches.getList(name, clazz);
        return list == null || list.isEmpty() ? null : list;
    }

    /** Saves ltdata as the cached list under name, stamped now (nothing when clazz is null). */
    public static <T> void putCache(Class<T> clazz, String name, String timeKey, List<T> ltdata) {
        if (clazz != null) {
            AfPrivateCaches caches = AfPrivateCaches.getInstance(name);
            caches.putList(name, ltdata);
            caches.put(timeKey, new Date());
        }
    }

    /** Appends ltdata to the cached list under name (nothing when clazz is null). */
    public static <T> void pushCache(Class<T> clazz, String name, List<T> ltdata) {
        if (clazz != null) {
            AfPrivateCaches caches = AfPrivateCaches.getInstance(name);
            List<T> list = caches.getList(name, clazz);
            list.addAll(ltdata);
            caches.putList(name, list);
        }
    }

    // ------------------------------------------------------------------ clicks

    /**
     * A click at list position: a tree adapter, or a multi-choice adapter in multi-choice mode,
     * handles it here. Returns the data index to pass to onItemClick(model, index), or -1 when the
     * click was handled here or hits no data row.
     */
    @SuppressWarnings("unchecked")
    public static <T> int onItemClick(AfListAdapter<T> adapter, AfRefreshAbsListView<?> listView, int position) {
        int index = listView == null ? -1 : listView.getDataIndex(position);
        if (adapter == null || index < 0 || index >= adapter.getCount()) {
            return -1;
        }
        if (adapter instanceof AfTreeViewAdapter) {
            ((AfTreeViewAdapter<T>) adapter).onItemClick(index);
        } else if (adapter instanceof AfMultiChoiceAdapter
                && ((AfMultiChoiceAdapter<T>) adapter).isMultiChoiceMode()) {
            ((AfMultiChoiceAdapter<T>) adapter).onItemClick(index);
        } else {
            return index;
        }
        return -1;
    }

    /** A long click at list position: starts multi-choice on a multi-choice adapter. */
    @SuppressWarnings("unchecked")
    public static <T> boolean onItemLongClick(AfListAdapter<T> adapter, AfRefreshAbsListView<?> listView,
                                              int position) {
        int index = listView == null ? -1 : listView.getDataIndex(position);
        if (adapter instanceof AfMultiChoiceAdapter && index >= 0 && index < adapter.getCount()) {
            return ((AfMultiChoiceAdapter<T>) adapter).beginMultiChoice(index);
        }
        return false;
    }

    // ------------------------------------------------------------------ helpers

    /** Adds a further page to adapter; when its rows are already the list's tail, only refreshes. */
    public static <T> void addPage(AfListAdapter<T> adapter, List<T> page) {
        if (isAppended(adapter.getList(), page)) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.addAll(page);
        }
    }

    /** True when the page's rows are already the tail of the adapter's list (appended in place). */
    private static <E> boolean isAppended(List<E> list, List<E> page) {
        if (list == page || page.isEmpty()) {
            return true;
        }
        return list.size() >= page.size() && list.get(list.size() - 1) == page.get(page.size() - 1);
    }

    /** True when the view and its ancestors are visible. */
    public static boolean isListShown(View view) {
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
    public static AbsListView findAbsListView(View view) {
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

    /**
     * The list element class of a page class when @MarkCache is on its class chain, otherwise
     * null: the first class argument in its generic superclass chain.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> cacheClass(Class<?> pageClass) {
        if (!pageClass.isAnnotationPresent(MarkCache.class)) {
            return null;
        }
        for (Class<?> c = pageClass; c != null && c != Object.class; c = c.getSuperclass()) {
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

/*
 * getView keys each row view to its row item in a weak map. A recycled view reuses its item, and
 * only a view not yet in the map makes a new one through getItemLayout, inflateLayout and
 * onHandle. Every call then ends in onBinding with that position's data. So the item is chosen by
 * the data of the row that first made the view, and a recycled view keeps that item for other
 * data. The mutators change the shared list in place and call notifyDataSetChanged after each
 * change.
 */
package com.zalvatia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvatia.activity.framework.AfView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * List adapter over a list kept by reference. Each row view gets its own item object (from
 * getItemLayout) that inflates the view, binds it once (onHandle) and fills it per position
 * (onBinding).
 */
public abstract class AfListAdapter<T> extends BaseAdapter implements Iterable<T> {

    /** A row: creates its view, binds it once, then fills it for each position it shows. */
    public interface IAfLayoutItem<T> {
        View inflateLayout(LayoutInflater inflater, ViewGroup parent);

        void onHandle(AfView view);

        void onBinding(T model, int index);
    }

    protected LayoutInflater mInflater;
    private List<T> mltData;
    /**
     * Weak keys, so an entry goes away once no row view holds it any more.
     */
    private final Map<View, IAfLayoutItem<T>> mRowItems = new WeakHashMap<>();

    public AfListAdapter(Context context, List<T> ltdata) {
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one; otherwise the caller's list is kept, and changes made
        // to it outside are shown on the next notifyDataSetChanged.
        mltData = ltdata == null ? new ArrayList<T>() : ltdata;
    }

    /** The row factory; called once per created row view. */
    protected abstract IAfLayoutItem<T> getItemLayout(T data);

    @Override
    public int getCount() {
        return mltData.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public T getItemAt(int position) {
        return mltData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift on every insert or removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = getItemAt(position);
        // A convertView missing from the map, such as one this adapter never made, is treated like
        // no view at all.
        IAfLayoutItem<T> item = convertView == null ? null : mRowItems.get(convertView);
        if (item == null) {
            item = getItemLayout(data);
            if (item == null) {
                throw new IllegalStateException(getClass().getName() + ".getItemLayout returned null: supply a row item or an adapter that does");
            }
            convertView = item.inflateLayout(mInflater, parent);
            item.onHandle(new AfView(convertView));
            // Registers the new view so that the next getView that recycles it finds this item.
            mRowItems.put(convertView, item);
        }
        // Runs for new and recycled rows alike, so every view is filled for its current position.
        item.onBinding(data, position);
        return convertView;
    }

    /** The live list (not a copy). */
    public List<T> getList() {
        return mltData;
    }

    @Override
    public Iterator<T> iterator() {
        return mltData.iterator();
    }

    public void add(T data) {
        mltData.add(data);
        notifyDataSetChanged();
    }

    public void add(int index, T data) {
        mltData.add(index, data);
        notifyDataSetChanged();
    }

    public void addAll(List<T> ltdata) {
        if (ltdata != null) {
            mltData.addAll(ltdata);
        }
        // Notifies even when the given list is null.
        notifyDataSetChanged();
    }

    public void addAll(int index, List<T> ltdata) {
        if (ltdata != null) {
            mltData.addAll(index, ltdata);
        }
        notifyDataSetChanged();
    }

    /** Replaces the list reference. */
    public void set(List<T> ltdata) {
        // After this, changes to the old list no longer reach the adapter.
        mltData = ltdata == null ? new ArrayList<T>() : ltdata;
        notifyDataSetChanged();
    }

    public void clear() {
        mltData.clear();
        notifyDataSetChanged();
    }

    public T remove(int index) {
        T data = mltData.remove(index);
        notifyDataSetChanged();
        return data;
    }

    public boolean remove(T data) {
        // Notifies even when nothing was removed; the result tells which.
        boolean removed = mltData.remove(data);
        notifyDataSetChanged();
        return removed;
    }

    public int indexOf(T data) {
        return mltData.indexOf(data);
    }
}

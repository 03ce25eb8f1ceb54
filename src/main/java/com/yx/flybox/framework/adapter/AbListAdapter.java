/*
 * List adapter whose row items come from a callback: either a factory that builds whole row items
 * per data object, or a binding callback that the second constructor wraps in an AbListItem with a
 * fixed layout. Both constructors end with a factory that getItemLayout calls.
 */
package com.yx.flybox.framework.adapter;

import android.content.Context;

import com.zalvatia.adapter.AfListAdapter;
import com.androidquery.AQuery;

import java.util.List;

public class AbListAdapter<T> extends AfListAdapter<T> {

    public interface OnItemCreateListener<T> {
        IAfLayoutItem<T> onItemCreate(T data);
    }

    public interface OnItemBindingListener<T> {
        void onItemBinding(AQuery $, T model, int position);
    }

    /**
     * The factory used for every row; the binding-callback constructor builds one here too.
     */
    OnItemCreateListener<T> listener;

    public AbListAdapter(Context context, List<T> ltdata ,OnItemCreateListener<T> listener) {
        super(context, ltdata);
        this.listener = listener;
    }

    public AbListAdapter(Context context, List<T> ltdata ,final OnItemBindingListener<T> listener,final int layoutId) {
        super(context, ltdata);
        this.listener = new OnItemCreateListener<T>() {
            @Override
            public IAfLayoutItem<T> onItemCreate(T data) {
                return new AbListItem<T>(layoutId){
                    @Override
                    public void onBinding(T model, int position) {
                        // Hands the row's AQuery, bound to the row view, to the caller's binding
                        // code with the model and position.
                        listener.onItemBinding($,model,position);
                    }
                };
            }
        };
    }

    @Override
    protected IAfLayoutItem<T> getItemLayout(T data) {
        return listener.onItemCreate(data);
    }
}

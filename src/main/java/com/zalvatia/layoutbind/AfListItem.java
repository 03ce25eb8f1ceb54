package com.zalvatia.layoutbind;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.annotation.interpreter.ViewBinder;
import com.zalvatia.annotation.view.BindLayout;

/**
 * A list row: inflates its layout (given, or from @BindLayout on the item class chain), binds its
 * annotated fields and click methods once per row view, and fills the row per position. One item
 * object serves one row view, which shows different positions over time.
 */
public abstract class AfListItem<T> implements AfListAdapter.IAfLayoutItem<T> {

    private int mItemLayoutId;

    public AfListItem() {
        for (Class<?> clazz = getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            BindLayout layout = clazz.getAnnotation(BindLayout.class);
            if (layout != null) {
                mItemLayoutId = layout.value();
                break;
            }
        }
    }

    public AfListItem(int layoutId) {
        mItemLayoutId = layoutId;
    }

    @Override
    public View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        if (mItemLayoutId == 0) {
            throw new IllegalStateException(getClass().getName() + " has no layout: pass one or mark the class with @BindLayout");
        }
        return inflater.inflate(mItemLayoutId, parent, false);
    }

    /** Binds @BindView fields and @BindClick methods of this item to the row view. */
    @Override
    public void onHandle(AfView view) {
        ViewBinder.doBind(this, view);
    }

    @Override
    public abstract void onBinding(T model, int index);
}

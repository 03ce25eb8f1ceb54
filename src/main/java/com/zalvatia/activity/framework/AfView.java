package com.zalvatia.activity.framework;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A plain wrapper around a view, so it can be used where an AfViewable is expected.
 */
public class AfView implements AfViewable {

    protected View mView;

    public AfView(View view) {
        this.mView = view;
    }

    public View getView() {
        return mView;
    }

    @Override
    public Context getContext() {
        return mView.getContext();
    }

    public View findViewById(int id) {
        return mView.findViewById(id);
    }

    @Override
    public View findViewByID(int id) {
        // Same lookup as findViewById(int); AfViewable declares this spelling.
        return mView.findViewById(id);
    }

    @Override
    public <T extends View> T findViewById(int id, Class<T> clazz) {
        View view = mView.findViewById(id);
        // A missing view is null, which fails isInstance, so both a missing view and one of
        // another type give null.
        return clazz.isInstance(view) ? clazz.cast(view) : null;
    }

    /** Removes the view from its parent and returns it, ready to be put elsewhere. */
    public View breakaway() {
        ViewParent parent = mView.getParent();
        // A view without a parent, or whose parent is not a ViewGroup, comes back unchanged.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mView);
        }
        return mView;
    }
}

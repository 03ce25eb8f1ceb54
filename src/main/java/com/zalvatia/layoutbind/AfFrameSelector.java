package com.zalvatia.layoutbind;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zalvatia.activity.framework.AfPageable;
import com.zalvatia.layoutbind.framework.AfViewDelegate;

/**
 * Shows one child of a frame (list, progress, no-data...) and hides the others.
 */
public class AfFrameSelector {

    protected ViewGroup mFrame;
    private View mSelected;

    public AfFrameSelector(AfPageable pageable, int frameId) {
        View frame = pageable.findViewByID(frameId);
        mFrame = frame instanceof ViewGroup ? (ViewGroup) frame : null;
    }

    /**
     * Makes the frame child that holds the view visible and the other children gone. A view
     * module is unwrapped to its view. A view outside the frame is only made visible.
     */
    public void selectFrame(View view) {
        if (view instanceof AfViewDelegate) {
            view = ((AfViewDelegate) view).getView();
        }
        if (view == null) {
            return;
        }
        View child = view;
        ViewParent parent = child.getParent();
        while (mFrame != null && parent instanceof View && parent != mFrame) {
            child = (View) parent;
            parent = child.getParent();
        }
        if (mFrame == null || parent != mFrame) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        for (int i = 0; i < mFrame.getChildCount(); i++) {
            View item = mFrame.getChildAt(i);
            item.setVisibility(item == child ? View.VISIBLE : View.GONE);
        }
        if (view != child) {
            view.setVisibility(View.VISIBLE);
        }
        mSelected = child;
    }

    /** Selects the view with this id inside the frame. */
    public void selectFrame(int viewId) {
        if (mFrame != null) {
            selectFrame(mFrame.findViewById(viewId));
        }
    }

    /** The frame child shown last, or null. */
    public View getSelected() {
        return mSelected;
    }

    /** Whether the frame child that holds the view is the one shown. */
    public boolean isSelected(View view) {
        if (view instanceof AfViewDelegate) {
            view = ((AfViewDelegate) view).getView();
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == mSelected) {
                return v.getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }
}

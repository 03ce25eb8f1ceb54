/*
 * Shows a small white-text badge over one corner of a target view by wrapping that target in a new
 * FrameLayout. The constructor styles the badge and hides it, then attach replaces the target with
 * the container at the same index and with the target's own layout params, and adds the target and
 * the badge inside it. show and hide only toggle visibility.
 */
package com.yx.flybox.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over a target view; it puts itself beside the target in a FrameLayout.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    private int mPosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(0xFFFFFFFF);
        setVisibility(GONE);
        attach(target);
    }

    private void attach(View target) {
        ViewParent parent = target.getParent();
        // If the target has no ViewGroup parent, for example because it has not been added to a
        // layout yet, nothing is wrapped and the badge never appears.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        group.addView(container, index, lp);
        container.addView(target);
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity()));
    }

    /**
     * Any code other than the four positions falls back to top-right, the same as the default.
     */
    private int gravity() {
        switch (mPosition) {
            case POSITION_TOP_LEFT:
                return Gravity.LEFT | Gravity.TOP;
            case POSITION_BOTTOM_LEFT:
                return Gravity.LEFT | Gravity.BOTTOM;
            case POSITION_BOTTOM_RIGHT:
                return Gravity.RIGHT | Gravity.BOTTOM;
            default:
                return Gravity.RIGHT | Gravity.TOP;
        }
    }

    public void setBadgePosition(int position) {
        mPosition = position;
        // attach runs in the constructor using the default position, so a different corner only
        // takes effect through this method, and only once the badge sits in a FrameLayout.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity();
            requestLayout();
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}

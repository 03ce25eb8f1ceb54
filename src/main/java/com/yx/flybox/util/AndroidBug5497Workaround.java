/*
 * Keeps the first child of an activity's content frame as tall as the visible window area whenever
 * that area shrinks by a large amount, as it does when the soft keyboard covers part of the
 * screen. assistActivity creates an instance that registers a global-layout listener on that
 * child. On each layout pass the listener measures the visible frame and, only when its height has
 * changed since the last pass, sets the child's height and requests a new layout.
 */
package com.yx.flybox.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Resizes a full-screen activity's content to the visible frame when the soft keyboard shows
 * (adjustResize does not do it for full-screen windows).
 */
public class AndroidBug5497Workaround {

    private final View mChild;
    private final ViewGroup.LayoutParams mParams;
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    /**
     * The cast expects android.R.id.content to be a FrameLayout that already holds the page's
     * view, so this must run after setContentView.
     */
    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChild = content.getChildAt(0);
        mParams = mChild.getLayoutParams();
        mChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChild.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != mUsableHeightPrevious) {
            int fullHeight = mChild.getRootView().getHeight();
            int difference = fullHeight - usableHeightNow;
            // mUsableHeightPrevious starts at 0, so the first pass always gets here. Example with
            // a root height of 1920: a visible height of 1200 gives a difference of 720, which is
            // more than 480, so the child is set to 1200. A visible height of 1840 gives a
            // difference of 80, which returns the child to MATCH_PARENT.
            if (difference > fullHeight / 4) {
                mParams.height = fullHeight - difference;
            } else {
                mParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mChild.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }
}

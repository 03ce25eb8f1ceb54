package com.zalvatia.layoutbind;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfViewable;
import com.zalvatia.layoutbind.framework.AfViewDelegate;

/**
 * Empty-state module around a view of the page. A tap on it runs the retry listener.
 */
public class AfModuleNodata extends AfViewDelegate {

    public AfModuleNodata(View view) {
        super(view);
    }

    /** The view with this id in the page; a plain text view when it is missing. */
    public AfModuleNodata(AfViewable root, int viewId) {
        // The default text appears only on the fallback view; a view found in the page keeps its
        // own text.
        super(findModuleView(root, viewId, "暂无数据"));
    }

    /**
     * A viewId of 0 skips the lookup. The fallback text view is not attached to any layout here,
     * so the caller has to place it.
     */
    static View findModuleView(AfViewable root, int viewId, String text) {
        View view = viewId == 0 ? null : root.findViewByID(viewId);
        if (view == null) {
            TextView fallback = new TextView(root.getContext());
            fallback.setGravity(Gravity.CENTER);
            fallback.setText(text);
            view = fallback;
        }
        return view;
    }

    /**
     * Depth-first, with children in index order. The view itself is checked first, the first
     * TextView found wins, and the result is null when there is none.
     */
    static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView text = findTextView(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The retry action, run when the module is tapped. */
    public void setOnRefreshListener(OnClickListener listener) {
        // An alias of setOnClickListener under the retry name.
        setOnClickListener(listener);
    }

    /** Replaces the empty-state text (the first text view of the module). */
    public void setDescription(String description) {
        // When the module holds no text view, the call does nothing.
        TextView text = findTextView(getView());
        if (text != null) {
            text.setText(description);
        }
    }
}

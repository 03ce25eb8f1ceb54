package com.zalvatia.layoutbind;

import android.view.View;
import android.widget.TextView;

import com.zalvatia.activity.framework.AfViewable;
import com.zalvatia.layoutbind.framework.AfViewDelegate;

/**
 * Loading module around a view of the page.
 */
public class AfModuleProgress extends AfViewDelegate {

    public AfModuleProgress(View view) {
        super(view);
    }

    /** The view with this id in the page; a plain text view when it is missing. */
    public AfModuleProgress(AfViewable root, int viewId) {
        // Uses the same lookup and fallback as AfModuleNodata; only the default text differs.
        super(AfModuleNodata.findModuleView(root, viewId, "正在加载..."));
    }

    /** Replaces the loading text (the first text view of the module). */
    public void setDescription(String description) {
        // Same first-match search as AfModuleNodata; no text view means no change.
        TextView text = AfModuleNodata.findTextView(getView());
        if (text != null) {
            text.setText(description);
        }
    }
}

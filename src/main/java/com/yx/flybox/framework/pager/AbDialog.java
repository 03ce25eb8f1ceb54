/*
 * Page dialog base with the same AQuery shorthand as the activities; $ starts on the dialog's
 * context and is rebound to the content view whenever one is set.
 */
package com.yx.flybox.framework.pager;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.zalvatia.dialog.AfPageDialog;
import com.androidquery.AQuery;

public class AbDialog extends AfPageDialog {

    public AbDialog(Context context) {
        super(context);
    }

    public AbDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AbDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected AQuery $ = new AQuery(this.getContext());

    protected AQuery $(int viewid) {
        return $.id(viewid);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Rebinding before the view is set makes $(id) search within the new content view.
        $ = new AQuery(view);
        super.setContentView(view, params);
    }
}

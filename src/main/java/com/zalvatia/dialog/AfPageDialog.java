/*
 * Base Dialog whose onCreate inflates the @BindLayout layout, if the class has one, as full-size
 * content, binds views to it, then injects and hands control to the subclass hook. Anything the
 * hook throws goes to AfExceptionHandler instead of leaving onCreate.
 */
package com.zalvatia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvatia.activity.framework.AfView;
import com.zalvatia.annotation.interpreter.Injecter;
import com.zalvatia.annotation.interpreter.ViewBinder;
import com.zalvatia.annotation.view.BindLayout;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.feature.AfBundle;

/**
 * Base dialog: on create it sets its @BindLayout content (through setContentView(View,
 * LayoutParams)), binds views, injects, then calls the hook onCreate(AfBundle).
 */
public class AfPageDialog extends Dialog {

    /** The inflated @BindLayout view. */
    protected View mRootView;

    public AfPageDialog(Context context) {
        super(context);
    }

    public AfPageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AfPageDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BindLayout layout = getClass().getAnnotation(BindLayout.class);
        if (layout != null) {
            // Inflated without a parent, so the root's own layout parameters are dropped; the
            // explicit MATCH_PARENT parameters on the next line take their place.
            mRootView = LayoutInflater.from(getContext()).inflate(layout.value(), null);
            setContentView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Binding needs the views attached, so it follows setContentView; without @BindLayout
            // nothing is bound and mRootView stays null.
            ViewBinder.doBind(this, new AfView(mRootView));
        }
        // Injection runs for every dialog, with or without a layout, and before the hook.
        Injecter.doInject(this);
        try {
            // A null saved state arrives as an empty Bundle inside AfBundle; a Throwable from the
            // hook is handed to AfExceptionHandler and not rethrown.
            onCreate(new AfBundle(savedInstanceState));
        } catch (Throwable e) {
            AfExceptionHandler.handle(e, getClass().getName() + ".onCreate");
        }
    }

    /** The hook for subclasses, after the views are bound. */
    protected void onCreate(AfBundle bundle) throws Exception {
    }
}

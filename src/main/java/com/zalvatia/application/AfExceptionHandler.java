package com.zalvatia.application;

import android.app.AlertDialog;
import android.util.Log;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.exception.AfToastException;
import com.zalvatia.thread.AfDispatch;

/**
 * Turns exceptions into user tips and reports them. The static handle / tip go to the app's
 * handler (AfApplication.getExceptionHandler(), created once), so its overrides apply.
 */
public class AfExceptionHandler {

    private static final String TAG = "AfExceptionHandler";
    private static AfExceptionHandler sDefault;

    /** When set, handle() also shows the stack trace in a dialog on the current activity. */
    protected boolean mIsShowDialog = false;

    public AfExceptionHandler() {
    }

    private static synchronized AfExceptionHandler instance() {
        AfApplication app = AfApplication.getApp();
        if (app != null) {
            // Once the app exists, its cached handler is used; before that, a shared default
            // handler is used.
            return app.getCachedExceptionHandler();
        }
        if (sDefault == null) {
            sDefault = new AfExceptionHandler();
        }
        return sDefault;
    }

    /** The tip for e: the message of an AfToastException in its cause chain, otherwise prefix. */
    public static String tip(Throwable e, String prefix) {
        if (e == null) {
            return prefix;
        }
        try {
            return instance().onHandleTip(e, prefix);
        } catch (Throwable ex) {
            Log.e(TAG, "onHandleTip", ex);
            return prefix;
        }
    }

    /** Logs e, and shows it in a dialog when the app's handler has mIsShowDialog set. */
    public static void handle(Throwable e, String remark) {
        if (e == null) {
            return;
        }
        try {
            instance().onHandle(e, remark);
        } catch (Throwable ex) {
            // If onHandle itself throws, the original exception is still logged.
            Log.e(TAG, remark, e);
        }
    }

    public String onHandleTip(Throwable e, String prefix) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof AfToastException && cause.getMessage() != null) {
                return cause.getMessage();
            }
            // Stops on a cause that returns itself, which would otherwise loop forever.
            if (cause.getCause() == cause) {
                break;
            }
        }
        AfApplication app = AfApplication.getApp();
        // Debug builds append the exception, e.g. "Load failed: java.io.IOException".
        if (app != null && app.isDebug()) {
            return prefix + ": " + e;
        }
        return prefix;
    }

    protected void onHandle(final Throwable e, final String remark) {
        Log.e(TAG, String.valueOf(remark), e);
        if (mIsShowDialog) {
            // The dialog has to be built on the main thread, while onHandle may run on any thread.
            AfApplication.dispatch(new AfDispatch() {
                @Override
                protected void onDispatch() {
                    AfApplication app = AfApplication.getApp();
                    AfActivity activity = app == null ? null : app.getCurActivity();
                    // Skipped when no activity is current or it is finishing, because a dialog
                    // cannot be shown there.
                    if (activity != null && !activity.isFinishing()) {
                        try {
                            new AlertDialog.Builder(activity)
                                    .setTitle(remark)
                                    .setMessage(Log.getStackTraceString(e))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        } catch (Throwable ex) {
                            // never report a failing report again
                            Log.e(TAG, "show dialog", ex);
                        }
                    }
                }
            });
        }
    }
}

package com.zalvatia.thread;

import android.util.Log;

import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;

/**
 * A task whose result is handled on the main thread: onWorking on the worker, then onHandle
 * (success or failure), then the listener.
 */
public abstract class AfHandlerTask extends AfTask {

    /**
     * Runs on the main thread after onWorking. Returns whether the result was handled; when it
     * was not, a failure is only logged.
     */
    protected abstract boolean onHandle();

    @Override
    void onTaskEnded() {
        // onHandle and then the listener both run on the main thread, in this order.
        AfApplication.dispatch(new AfDispatch() {
            @Override
            protected void onDispatch() {
                handleOnMain();
            }
        });
    }

    private void handleOnMain() {
        // A snapshot taken before onHandle; the log below uses this value.
        Throwable exception = mException;
        boolean handled;
        // Done is set before onHandle, so a setListener call inside onHandle already treats the
        // task as ended.
        setTaskDone();
        try {
            handled = onHandle();
        } catch (Throwable e) {
            AfExceptionHandler.handle(e, getClass().getName() + ".onHandle");
            // A throwing onHandle counts as handled: that error is already reported, so the task
            // failure is not logged again.
            handled = true;
        }
        if (!handled && exception != null) {
            Log.w(getClass().getName(), "task failed", exception);
        }
        notifyTaskListener();
    }
}

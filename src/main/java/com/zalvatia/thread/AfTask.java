package com.zalvatia.thread;

import android.content.DialogInterface;
import android.util.Log;

import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;

/**
 * A unit of background work, run on AfApplication's pool by AfApplication.postTask.
 * <p>
 * prepare() runs onPrepare() once per cycle (until reset()); run() calls onWorking() and records
 * the outcome (finished, exception or canceled), then notifies the listener on the main thread.
 */
public abstract class AfTask implements Runnable, DialogInterface.OnCancelListener {

    /**
     * RESULT_NONE also covers a task that has not run yet or is still running.
     */
    public static final int RESULT_NONE = 0;
    public static final int RESULT_FINISH = 1;
    public static final int RESULT_EXCEPTION = 2;
    public static final int RESULT_CANCEL = 3;

    /** Told when a task has ended (on the main thread), e.g. to close a refresh header. */
    public interface AfTaskListener {
        void onTaskFinish(AfTask task);
    }

    /** The exception thrown by onWorking in the last run, or null. */
    public Throwable mException;

    /**
     * Volatile because it is written on the worker and read on the main thread.
     */
    private volatile int mTaskResult = RESULT_NONE;
    private volatile boolean mTaskCanceled = false;
    private volatile boolean mTaskDone = false;
    /**
     * Null means onPrepare has not been asked yet; guarded by this.
     */
    private Boolean mTaskPrepared = null;
    private volatile AfTaskListener mTaskListener;

    /** The work itself, on a worker thread. */
    protected abstract void onWorking() throws Exception;

    /** Runs on the posting thread before the task is executed; false means it does not run. */
    protected boolean onPrepare() {
        return true;
    }

    /** Runs on the worker after mException is set. */
    protected void onException(Throwable e) {
        Log.w(getClass().getName(), "task failed", e);
    }

    /** Calls onPrepare() once and keeps its answer until reset(). */
    public boolean prepare() {
        synchronized (this) {
            if (mTaskPrepared == null) {
                boolean value;
                try {
                    value = onPrepare();
                } catch (Throwable e) {
                    AfExceptionHandler.handle(e, getClass().getName() + ".onPrepare");
                    // An exception from onPrepare counts as false, so the task is not run.
                    value = false;
                }
                mTaskPrepared = value;
            }
            return mTaskPrepared;
        }
    }

    @Override
    public void run() {
        // A rerun clears the previous outcome first.
        mException = null;
        mTaskDone = false;
        // Canceled before start: onWorking is skipped, but the end steps still run so the listener
        // hears of it.
        if (mTaskCanceled) {
            mTaskResult = RESULT_CANCEL;
        } else {
            mTaskResult = RESULT_NONE;
            try {
                onWorking();
                mTaskResult = RESULT_FINISH;
            } catch (Throwable e) {
                mException = e;
                mTaskResult = RESULT_EXCEPTION;
                try {
                    onException(e);
                } catch (Throwable ex) {
                    AfExceptionHandler.handle(ex, getClass().getName() + ".onException");
                }
            }
        }
        // Runs for every outcome, cancel included.
        onTaskEnded();
    }

    /** After run(): the plain task only tells the listener; AfHandlerTask handles first. */
    void onTaskEnded() {
        setTaskDone();
        notifyTaskListener();
    }

    void setTaskDone() {
        mTaskDone = true;
    }

    void notifyTaskListener() {
        // The listener is read once, so a later setListener does not change who is told of this
        // end.
        final AfTaskListener listener = mTaskListener;
        if (listener != null) {
            AfApplication.dispatch(new AfDispatch() {
                @Override
                protected void onDispatch() {
                    listener.onTaskFinish(AfTask.this);
                }
            });
        }
    }

    /** Sets the listener (null allowed); if the task has already ended it is told at once. */
    public AfTask setListener(AfTaskListener listener) {
        mTaskListener = listener;
        // A listener set after the end is told at once. One set before the end is told by
        // notifyTaskListener when the task ends.
        if (listener != null && mTaskDone) {
            notifyTaskListener();
        }
        return this;
    }

    /** Clears the outcome, the cancel flag and the prepare answer, so the task can be posted again. */
    public AfTask reset() {
        synchronized (this) {
            mException = null;
            mTaskResult = RESULT_NONE;
            // The cancel flag is cleared only here; run never clears it, so without reset a
            // canceled task stays canceled on every later run.
            mTaskCanceled = false;
            mTaskDone = false;
            mTaskPrepared = null;
        }
        return this;
    }

    /** True iff onWorking completed without an exception. */
    public boolean isFinish() {
        // False after a cancel before start, because the result is then RESULT_CANCEL.
        return mTaskResult == RESULT_FINISH;
    }

    /** True iff onWorking threw. */
    public boolean isFail() {
        return mTaskResult == RESULT_EXCEPTION;
    }

    public boolean isCanceled() {
        return mTaskCanceled;
    }

    /** Cancels the task; a running onWorking sees it through isCanceled(). dialog may be null. */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a flag. If onWorking does not poll isCanceled and stop, the outcome stays FINISH or
        // EXCEPTION.
        mTaskCanceled = true;
    }

    /** The tip for a failure: AfExceptionHandler.tip of mException, or tip itself. */
    public String makeErrorToast(String tip) {
        Throwable e = mException;
        return e == null ? tip : AfExceptionHandler.tip(e, tip);
    }
}

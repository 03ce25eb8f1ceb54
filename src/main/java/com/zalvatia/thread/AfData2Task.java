/*
 * Adapts AfHandlerTask to a handler that receives two fixed values: each task phase passes both
 * values to it, and the handler keeps a link back to the task to report isFinish, isFail and error
 * tips. A null handler makes the task prepare as true, do no work and report its result as
 * unhandled.
 */
package com.zalvatia.thread;

/**
 * A task carrying two values, handled by an AbData2TaskHandler (background, then main thread).
 */
public class AfData2Task<T, TT> extends AfHandlerTask {

    private final T mTaskData1;
    private final TT mTaskData2;
    private final AbData2TaskHandler<T, TT> mTaskHandler;

    /**
     * Linking here means a shared handler points at the task built last, until onPrepare relinks
     * it to the task being posted.
     */
    public AfData2Task(T t, TT tt, AbData2TaskHandler<T, TT> handler) {
        mTaskData1 = t;
        mTaskData2 = tt;
        mTaskHandler = handler;
        if (handler != null) {
            handler.mHandlerTask = this;
        }
    }

    @Override
    protected boolean onPrepare() {
        if (mTaskHandler == null) {
            return true;
        }
        mTaskHandler.mHandlerTask = this;
        return mTaskHandler.onPrepare(mTaskData1, mTaskData2);
    }

    @Override
    protected void onWorking() throws Exception {
        if (mTaskHandler != null) {
            mTaskHandler.onTaskBackground(mTaskData1, mTaskData2);
        }
    }

    @Override
    protected boolean onHandle() {
        // False without a handler, so AfHandlerTask only logs a failure.
        return mTaskHandler != null && mTaskHandler.onTaskHandle(mTaskData1, mTaskData2, this);
    }

    public static abstract class AbData2TaskHandler<T, TT> {

        AfData2Task<T, TT> mHandlerTask;

        /** On the posting thread; false means the task does not run. */
        public boolean onPrepare(T t, TT tt) {
            return true;
        }

        /** On the worker thread. */
        public abstract void onTaskBackground(T t, TT tt) throws Exception;

        /** On the main thread; returns whether the result was handled. */
        public abstract boolean onTaskHandle(T t, TT tt, AfData2Task task);

        public AfData2Task<T, TT> getTask() {
            return mHandlerTask;
        }

        public boolean isFinish() {
            return mHandlerTask != null && mHandlerTask.isFinish();
        }

        public boolean isFail() {
            return mHandlerTask != null && mHandlerTask.isFail();
        }

        /**
         * Before any task is linked, the tip comes back unchanged.
         */
        public String makeErrorToast(String tip) {
            return mHandlerTask == null ? tip : mHandlerTask.makeErrorToast(tip);
        }
    }
}

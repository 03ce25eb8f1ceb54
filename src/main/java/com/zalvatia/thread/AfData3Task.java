/*
 * Same shape as the two-value task, with three fixed values: prepare, background work and
 * main-thread handling each pass all three to the handler, whose link back to the task answers
 * isFinish, isFail and makeErrorToast. With a null handler, prepare allows the run, the work step
 * does nothing and onHandle reports false.
 */
package com.zalvatia.thread;

/**
 * A task carrying three values, handled by an AbData3TaskHandler (background, then main thread).
 */
public class AfData3Task<T, TT, TTT> extends AfHandlerTask {

    private final T mTaskData1;
    private final TT mTaskData2;
    private final TTT mTaskData3;
    private final AbData3TaskHandler<T, TT, TTT> mTaskHandler;

    public AfData3Task(T t, TT tt, TTT ttt, AbData3TaskHandler<T, TT, TTT> handler) {
        mTaskData1 = t;
        mTaskData2 = tt;
        mTaskData3 = ttt;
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
        // Relinks a handler shared by several tasks to the one being prepared, since the
        // constructor link points at whichever task was built last.
        mTaskHandler.mHandlerTask = this;
        return mTaskHandler.onPrepare(mTaskData1, mTaskData2, mTaskData3);
    }

    @Override
    protected void onWorking() throws Exception {
        if (mTaskHandler != null) {
            mTaskHandler.onTaskBackground(mTaskData1, mTaskData2, mTaskData3);
        }
    }

    @Override
    protected boolean onHandle() {
        // Returning false, as with no handler, leaves AfHandlerTask to only log an exception.
        return mTaskHandler != null && mTaskHandler.onTaskHandle(mTaskData1, mTaskData2, mTaskData3, this);
    }

    public static abstract class AbData3TaskHandler<T, TT, TTT> {

        AfData3Task<T, TT, TTT> mHandlerTask;

        /** On the posting thread; false means the task does not run. */
        public boolean onPrepare(T t, TT tt, TTT ttt) {
            return true;
        }

        /** On the worker thread. */
        public abstract void onTaskBackground(T t, TT tt, TTT ttt) throws Exception;

        /** On the main thread; returns whether the result was handled. */
        public abstract boolean onTaskHandle(T t, TT tt, TTT ttt, AfData3Task task);

        public AfData3Task<T, TT, TTT> getTask() {
            return mHandlerTask;
        }

        /**
         * False when no task is linked, and also before the linked task has ended.
         */
        public boolean isFinish() {
            return mHandlerTask != null && mHandlerTask.isFinish();
        }

        public boolean isFail() {
            return mHandlerTask != null && mHandlerTask.isFail();
        }

        public String makeErrorToast(String tip) {
            return mHandlerTask == null ? tip : mHandlerTask.makeErrorToast(tip);
        }
    }
}

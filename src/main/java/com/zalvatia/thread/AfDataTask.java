package com.zalvatia.thread;

/**
 * A task carrying one value: the handler's onTaskBackground runs on the worker, its onTaskHandle
 * on the main thread. The handler may be null (the task then does nothing).
 */
public class AfDataTask<T> extends AfHandlerTask {

    private final T mTaskData;
    private final OnTaskHandlerListener<T> mTaskHandler;

    public AfDataTask(T data, OnTaskHandlerListener<T> listener) {
        mTaskData = data;
        mTaskHandler = listener;
        // Linked at construction, so getTask and the state checks work before the task is posted.
        attach();
    }

    private void attach() {
        // Only an AbDataTaskHandler keeps a task link; a plain listener has nothing to link.
        if (mTaskHandler instanceof AbDataTaskHandler) {
            ((AbDataTaskHandler<T>) mTaskHandler).mHandlerTask = this;
        }
    }

    @Override
    protected boolean onPrepare() {
        // Relinked at each prepare, so a handler shared by several tasks reports on the one
        // prepared last.
        attach();
        if (mTaskHandler instanceof AbDataTaskHandler) {
            return ((AbDataTaskHandler<T>) mTaskHandler).onPrepare(mTaskData);
        }
        // A plain listener or a null handler has no onPrepare, so the task always runs.
        return true;
    }

    @Override
    protected void onWorking() throws Exception {
        if (mTaskHandler != null) {
            mTaskHandler.onTaskBackground(mTaskData);
        }
    }

    @Override
    protected boolean onHandle() {
        // A null handler counts as not handled, so a failure is only logged.
        return mTaskHandler != null && mTaskHandler.onTaskHandle(mTaskData, this);
    }

    public interface OnTaskHandlerListener<T> {
        /** On the worker thread. */
        void onTaskBackground(T data) throws Exception;

        /** On the main thread; returns whether the result was handled. */
        boolean onTaskHandle(T data, AfDataTask task);
    }

    /**
     * A handler that knows its (latest) task: onPrepare on the posting thread, and the task's
     * state through isFinish / isFail / makeErrorToast / getTask.
     */
    public static abstract class AbDataTaskHandler<T> implements OnTaskHandlerListener<T> {

        /**
         * Package-private: only AfDataTask sets it, and it holds the latest task linked to this
         * handler.
         */
        AfDataTask<T> mHandlerTask;

        /** On the posting thread; false means the task does not run. */
        public boolean onPrepare(T data) {
            return true;
        }

        public AfDataTask<T> getTask() {
            return mHandlerTask;
        }

        public boolean isFinish() {
            // False before any link; it reflects only the latest linked task.
            return mHandlerTask != null && mHandlerTask.isFinish();
        }

        public boolean isFail() {
            return mHandlerTask != null && mHandlerTask.isFail();
        }

        public String makeErrorToast(String tip) {
            // Without a linked task the tip is returned unchanged.
            return mHandlerTask == null ? tip : mHandlerTask.makeErrorToast(tip);
        }
    }
}

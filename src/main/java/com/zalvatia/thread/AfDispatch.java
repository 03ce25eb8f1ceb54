package com.zalvatia.thread;

import com.zalvatia.application.AfExceptionHandler;

/**
 * Work for the main thread (AfApplication.dispatch); an exception is passed to
 * AfExceptionHandler instead of crashing the looper.
 */
public abstract class AfDispatch implements Runnable {

    protected abstract void onDispatch();

    @Override
    public final void run() {
        try {
            onDispatch();
        } catch (Throwable e) {
            AfExceptionHandler.handle(e, getClass().getName() + ".onDispatch");
        }
    }
}

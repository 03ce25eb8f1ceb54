/*
 * Declares what a page offers to the code it hosts: its activity, toasts, progress dialogs,
 * button, input and choice dialogs, background tasks and starting other activities. It extends
 * AfViewable, so a page is also searched for views by id, as ViewBinder does. Injecter checks
 * isRecycled before running a delayed method and skips the method when it returns true.
 */
package com.zalvatia.activity.framework;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zalvatia.thread.AfData2Task;
import com.zalvatia.thread.AfData3Task;
import com.zalvatia.thread.AfDataTask;
import com.zalvatia.thread.AfTask;

/**
 * A page (activity or fragment): its views plus the UI helpers that pages, modules and tasks use.
 */
public interface AfPageable extends AfViewable {

    Activity getActivity();

    void makeToastShort(String tip);

    void makeToastLong(String tip);

    /**
     * Variant that takes the exception along with the tip.
     */
    void makeToastLong(String tip, Throwable e);

    void showProgressDialog(String message);

    /**
     * Variant that says whether the user may cancel the progress dialog.
     */
    void showProgressDialog(String message, boolean cancelable);

    void hideProgressDialog();

    void doShowDialog(String title, String message,
                      String btn1, DialogInterface.OnClickListener l1,
                      String btn2, DialogInterface.OnClickListener l2);

    /**
     * Same as the two-button form, with a third button and its listener.
     */
    void doShowDialog(String title, String message,
                      String btn1, DialogInterface.OnClickListener l1,
                      String btn2, DialogInterface.OnClickListener l2,
                      String btn3, DialogInterface.OnClickListener l3);

    void doInputText(String title, InputTextListener listener);

    void doInputText(String title, String defaultText, InputTextListener listener);

    void doSelectItem(String title, String[] items, DialogInterface.OnClickListener listener);

    <T extends AfTask> T postTask(T task);

    <T> AfDataTask<T> postDataTask(T data, AfDataTask.OnTaskHandlerListener<T> listener);

    <T, TT> AfData2Task<T, TT> postDataTask(T t, TT tt, AfData2Task.AbData2TaskHandler<T, TT> handler);

    <T, TT, TTT> AfData3Task<T, TT, TTT> postDataTask(T t, TT tt, TTT ttt, AfData3Task.AbData3TaskHandler<T, TT, TTT> handler);

    void startActivity(Class<? extends Activity> clazz, Object... keyValues);

    void startActivityForResult(Class<? extends Activity> clazz, int request, Object... keyValues);

    /**
     * True once the page is gone; Injecter's delayed methods are dropped then.
     */
    boolean isRecycled();

    /** Called with the text field when the user confirms an input dialog. */
    interface InputTextListener {
        /**
         * Gets the dialog's EditText itself, so the listener reads the entered text from it.
         */
        void onInputTextComfirm(EditText input);
    }
}

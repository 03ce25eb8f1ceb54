/*
 * Fans each upload event out to one global listener and then to a per-task listener looked up by
 * task ID. Both setters let an existing listener veto its replacement through onBreakAway. The
 * global setter asks only an UploadViewerListener, while the per-task setter asks any
 * UploadExtendListener. UploadManager subclasses it to add its own success and error handling.
 */
package com.yx.flybox.upload;

import com.yx.flybox.model.entity.UploadTask;

import java.util.HashMap;
import java.util.Map;

public abstract class UploadManagerListener implements UploadExtendListener{

    protected UploadListener listener;
    /**
     * A per-task entry stays until another setTaskListener call for the same task ID replaces it.
     */
    protected Map<String, UploadListener> singleListener;

    public UploadManagerListener(){
        singleListener = new HashMap<>();
    }

    /**
     * An installed UploadViewerListener yields to any non-null listener, so setListener(null)
     * returns false and keeps the viewer.
     */
    public boolean setListener(UploadListener listener){
        if(this.listener != null && this.listener instanceof UploadViewerListener
                && !((UploadViewerListener)this.listener).onBreakAway(listener)){
            return false;
        }
        this.listener = listener;
        return true;
    }

    public boolean setTaskListener(UploadTask task, UploadListener listener){
        if(singleListener.containsKey(task.taskID)
                && singleListener.get(task.taskID) instanceof UploadExtendListener
                && !((UploadExtendListener)singleListener.get(task.taskID)).onBreakAway(listener)){
            return false;
        }
        singleListener.put(task.taskID, listener);
        return true;
    }


    @Override
    public void onStart(UploadTask task) {
        if(listener != null){
            listener.onStart(task);
        }
        UploadListener single = singleListener.get(task.taskID);
        if(single != null){
            single.onStart(task);
        }
    }

    @Override
    public boolean onBreakAway(UploadListener listener) {
        return false;
    }

    @Override
    public void onStop(UploadTask task) {
        if(listener != null){
            listener.onStop(task);
        }
        UploadListener single = singleListener.get(task.taskID);
        if(single != null){
            single.onStop(task);
        }
    }

    @Override
    public void onProgress(UploadTask task, long position, long length) {
        if(listener != null){
            listener.onProgress(task, position, length);
        }
        UploadListener single = singleListener.get(task.taskID);
        if(single != null){
            single.onProgress(task, position, length);
        }
    }

    @Override
    public void onSuccess(UploadTask task) {
        if(listener != null){
            listener.onSuccess(task);
        }
        UploadListener single = singleListener.get(task.taskID);
        if(single != null){
            single.onSuccess(task);
        }
    }

    @Override
    public boolean onError(UploadTask task, Throwable exception) {
        boolean handled = false;
        if(listener != null){
            handled = listener.onError(task, exception);
        }
        UploadListener single = singleListener.get(task.taskID);
        if(single != null){
            // The per-task listener is evaluated first, so it runs even when the global one
            // already handled the error. The result is true if either returned true.
            handled = single.onError(task, exception) || handled;
        }
        return handled;
    }
}

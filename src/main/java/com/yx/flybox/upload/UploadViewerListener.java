/*
 * Collapses start, stop, success and error into one onChanged hook and leaves onProgress to
 * subclasses. It yields its slot to any non-null listener.
 */
package com.yx.flybox.upload;

import com.yx.flybox.model.entity.UploadTask;

public abstract class UploadViewerListener implements UploadExtendListener {

    @Override
    public void onStart(UploadTask task) {
        onChanged(task);
    }

    @Override
    public boolean onBreakAway(UploadListener listener) {
        return listener != null;
    }

    @Override
    public void onStop(UploadTask task) {
        onChanged(task);
    }

    @Override
    public void onSuccess(UploadTask task) {
        onChanged(task);
    }

    @Override
    public boolean onError(UploadTask task, Throwable exception) {
        onChanged(task);
        // Returning false leaves the error unhandled, so UploadManager still offers its dialog.
        return false;
    }

    public void onChanged(UploadTask task) {
    }
}

/*
 * Lifecycle callbacks for one upload task. onError returns whether the error was handled.
 */
package com.yx.flybox.upload;

import com.yx.flybox.model.entity.UploadTask;

public interface UploadListener {
    void onStart(UploadTask task);
    void onStop(UploadTask task);
    void onProgress(UploadTask task, long position, long length);
    void onSuccess(UploadTask task);
    boolean onError(UploadTask task, Throwable exception);
}

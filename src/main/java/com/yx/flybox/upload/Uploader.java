/*
 * Uploads one task's file in 256 KiB chunks on a task posted with AfApplication.postTask. It
 * resumes from the offset the server reports and saves progress through the DAO after each chunk.
 * Events are posted to a static handler on the main looper, which calls the listener there. start
 * and stop create and cancel the worker through uploaderTask. A worker clears that reference only
 * while it is still the current one.
 */
package com.yx.flybox.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalvatia.application.AfApplication;
import com.zalvatia.exception.AfToastException;
import com.zalvatia.thread.AfTask;
import com.yx.flybox.api.flybox.upload.UploaderApi;
import com.yx.flybox.dao.UploadTaskDao;
import com.yx.flybox.model.UploadCheck;
import com.yx.flybox.model.entity.UploadInfo;
import com.yx.flybox.model.entity.UploadTask;

import java.io.RandomAccessFile;

public class Uploader {

    /**
     * 262144 = 256 × 1024 bytes per chunk.
     */
    private static final int PACK_SIZE = 262144;
    private final UploadTask task;
    private final UploadTaskDao taskDao;

    /**
     * Shared by all Uploader instances. Each message carries its Uploader in obj.
     */
    private static Handler handler;
    private UploadListener listener;
    private UploaderTask uploaderTask;
    /**
     * Written by the worker before MSG_ERROR is sent, so the handler reads the exception for that
     * failure.
     */
    private Throwable exception;

    private static final int MSG_FINISH = 10;
    private static final int MSG_PROGRESS = 20;
    private static final int MSG_ERROR = 30;
    private static final int MSG_START = 40;
    private static final int MSG_STOP = 50;

    public Uploader(UploadTask task, UploadTaskDao uploadTaskDao) {
        this.task = task;
        this.taskDao = uploadTaskDao;
    }

    public UploadTask getTask() {
        return task;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while a worker exists, so repeated calls never run two uploads of the same
     * task.
     */
    public void start() {
        if (uploaderTask == null) {
            task.isOnUploading = true;
            uploaderTask = new UploaderTask();
            AfApplication.postTask(uploaderTask);
        }
    }

    public void stop() {
        if (uploaderTask != null) {
            task.isOnUploading = false;
            // The worker notices cancellation only at its next loop check, so a chunk already
            // being sent still completes.
            uploaderTask.onCancel(null);
            uploaderTask = null;
        }
    }

    private class UploaderTask extends AfTask {

        @Override
        protected void onWorking() throws Exception {
            // Restores the last saved offset, which the server's check result below then
            // overrides.
            UploadTask byId = taskDao.findById(task.taskID);
            task.upFileSize = byId.upFileSize;
            UploadInfo info = task.toUploadInfo();
            UploadCheck check;
            if (info.isOrg) {
                check = UploaderApi.checkCorporate(info);
            } else {
                check = UploaderApi.check(info);
            }
            info.sFileId = check.spaceFileId;
            task.isOnUploading = true;
            // Sent before the outcome is known, so listeners get onStart even when the server
            // already has the whole file.
            handler.sendMessage(handler.obtainMessage(MSG_START, Uploader.this));
            //uploaded 为 -1 表示服务器上已有完整文件
            if (check.uploaded == -1) {
                task.isOnUploading = false;
                task.upFileSize = task.fileSize;
                taskDao.update(task);
                if (uploaderTask == this) {
                    uploaderTask = null;
                }
                handler.sendMessage(handler.obtainMessage(MSG_FINISH, Uploader.this));
            } else if (check.uploaded < 0) {
                throw new AfToastException("服务器返回无效值：uploaded=" + check.uploaded);
            } else {
                // The server's offset wins. For example, local 524288 and server 262144 resume at
                // 262144 and resend the second chunk.
                if (check.uploaded != task.upFileSize) {
                    task.upFileSize = check.uploaded;
                }
                RandomAccessFile randomFile = new RandomAccessFile(task.filePath, "r");
                try {
                    long tmp;
                    byte[] bytes = new byte[PACK_SIZE];
                    randomFile.seek(task.upFileSize);
                    // Stops at full size, on cancellation or at end of file. A 600000-byte file
                    // from 0 sends 262144, 262144 and 75712 bytes.
                    while (task.upFileSize < task.fileSize && !isCanceled()) {
                        tmp = randomFile.read(bytes);
                        if (tmp == -1) {
                            break;
                        }
                        info.len = (int)tmp;
                        info.pos = task.upFileSize;
                        if (tmp == PACK_SIZE) {
                            if (info.isOrg) {
                                tmp = UploaderApi.uploadFullCorporate(info, bytes);
                            } else {
                                tmp = UploaderApi.uploadFull(info, bytes);
                            }
                        } else {
                            // A short final read is copied to an exact-length array so bytes left
                            // from the previous chunk are not sent.
                            byte[] temps = new byte[(int) tmp];
                            System.arraycopy(bytes, 0, temps, 0, (int) tmp);
                            if (info.isOrg) {
                                tmp = UploaderApi.uploadFullCorporate(info, temps);
                            } else {
                                tmp = UploaderApi.uploadFull(info, temps);
                            }
                        }
                        // A reply of -1 marks the upload complete. Any other value is taken as the
                        // server's new offset.
                        if (tmp == -1) {
                            task.upFileSize = task.fileSize;
                        } else {
                            task.upFileSize = tmp;
                        }
                        taskDao.update(task);
                        handler.sendMessage(handler.obtainMessage(MSG_PROGRESS, Uploader.this));
                    }
                } finally {
                    randomFile.close();
                }
                // A worker stopped and already replaced by a new start() leaves the task to it.
                if (uploaderTask == this) {
                    task.isOnUploading = false;
                    uploaderTask = null;
                }
                // A cancellation that still leaves the task uploaded, such as one after the last
                // chunk, is reported as success.
                if (isCanceled() && !task.isUploaded()) {
                    handler.sendMessage(handler.obtainMessage(MSG_STOP, Uploader.this));
                } else {
                    taskDao.update(task);
                    handler.sendMessage(handler.obtainMessage(MSG_FINISH, Uploader.this));
                }
            }
        }

        @Override
        protected void onException(Throwable e) {
            super.onException(e);
            exception = e;
            handler.sendMessage(handler.obtainMessage(MSG_ERROR, Uploader.this));
            // Clearing the reference lets a later start() launch a new worker for a retry.
            if (uploaderTask == this) {
                uploaderTask = null;
            }
        }
    }

    private static class UploaderHandler extends Handler {

        public UploaderHandler() {
            // Binding to the main looper lets the handler be created on any thread and runs every
            // listener call on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                Uploader uploader = (Uploader) msg.obj;
                UploadTask task = uploader.task;
                UploadListener listener = uploader.listener;
                switch (msg.what) {
                case MSG_START:
                    listener.onStart(task);
                    break;
                case MSG_PROGRESS:
                    // Reads the fields when handled, not when sent, so the reported position may
                    // be newer than the chunk that posted it.
                    listener.onProgress(task, task.upFileSize, task.fileSize);
                    break;
                case MSG_FINISH:
                    listener.onSuccess(task);
                    break;
                case MSG_STOP:
                    listener.onStop(task);
                    break;
                case MSG_ERROR:
                    listener.onError(task, uploader.exception);
                    break;

                default:
                    break;
                }
            } catch (Exception e) {
                // A failing listener, or a null one if setListener was never called, is logged
                // here instead of escaping the main looper.
                e.printStackTrace();
            }
        }
    }

    static {
        handler = new UploaderHandler();
    }
}

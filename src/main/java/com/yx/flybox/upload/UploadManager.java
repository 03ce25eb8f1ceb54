/*
 * Tracks upload tasks for the current user. Live Uploader objects are kept in memory by task ID,
 * and task records are persisted through UploadTaskDao. addTask derives an ID, creates the record
 * if none exists and starts it. startTask builds an Uploader lazily from the stored record and
 * wires it to one shared UploadManagerListener. That listener drops finished uploaders, notifies
 * the application and offers a delete-or-retry dialog for errors no registered listener handled.
 * userID starts at a fixed default until changeUser replaces it.
 */
package com.yx.flybox.upload;

import android.content.Context;
import android.content.DialogInterface;

import com.zalvatia.activity.framework.AfActivity;
import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.bean.Page;
import com.zalvatia.thread.AfDispatch;
import com.zalvatia.util.java.AfMD5;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.dao.UploadTaskDao;
import com.yx.flybox.model.entity.UploadTask;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadManager {

    /**
     * Only tasks started in this process are here. Finished ones are removed in onSuccess, while
     * stopped and failed ones stay so a restart reuses their Uploader.
     */
    private Map<String, Uploader> allTask;
    private UploadManagerListener uploadListener;
    private UploadTaskDao uploadTaskDao;
    private String userID = "luffy";

    public UploadManager(Context context) {
        this.allTask = new HashMap<>();
        this.uploadListener = new UploadManagerListener() {
            @Override
            public void onSuccess(UploadTask task) {
                // Removing the entry makes a later startTask rebuild the Uploader from the stored
                // record.
                if (allTask.containsKey(task.taskID)) {
                    allTask.remove(task.taskID);
                }
                FlyBoxApplication.getFlyBoxApp().notify(task);
                super.onSuccess(task);
            }

            @Override
            public boolean onError(final UploadTask task, final Throwable exception) {
                // The dialog appears only when neither the global nor the per-task listener
                // returned true. It is dispatched 1000 ms later and shown only if a live activity
                // exists.
                if (!super.onError(task, exception)) {
                    AfApplication.dispatch(new AfDispatch() {
                        @Override
                        protected void onDispatch() {
                            AfActivity activity = AfApplication.getApp().getCurActivity();
                            if (activity != null && !activity.isRecycled()) {
                                activity.doShowDialog("错误提示", String.format("上传任务【%s】失败，%s\r\n", task.fileName, AfExceptionHandler.tip(exception, "文件无效")), "稍后处理", null, "删除任务", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteTask(task.taskID);
                                        FlyBoxApplication.getFlyBoxApp().notify(task);
                                    }
                                }, "重试上传", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The failed Uploader is still in allTask and its worker
                                        // reference was cleared in onException, so this starts a
                                        // fresh worker for it.
                                        startTask(task.taskID);
                                    }
                                });
                            }
                        }
                    }, 1000);
                }
                // Always reports the error as handled, whether or not the dialog was scheduled.
                return true;
            }
        };

        uploadTaskDao = new UploadTaskDao(context);
    }


    public void stopAllTask() {
        for (Map.Entry<String, Uploader> entity : allTask.entrySet()) {
            entity.getValue().stop();
        }
    }

    public UploadTask addTask(String dir, String path, String name,boolean isOrg) {
        // The ID depends on the current userID, so the same file queued under another user gets a
        // different task.
        String Id = AfMD5.getMD5(userID + dir + path + name);
        return addTask(Id, dir, path, name,isOrg);
    }

    public UploadTask addTask(String taskId, String dir, String path, String name,boolean isOrg) {

        UploadTask task;
        // An already loaded task is returned as is, without being restarted.
        if (allTask.containsKey(taskId)) {
            task = allTask.get(taskId).getTask();
        } else {
            // When a stored record exists, the dir, path, name and isOrg arguments are ignored in
            // favour of the saved values.
            task = uploadTaskDao.findById(taskId);
            if (task == null) {
                task = new UploadTask();
                task.taskID = taskId;
                task.dir = dir;
                task.md5 = AfMD5.getMD5(new File(path));
                task.fileName = name;
                task.fileSize = new File(path).length();
                task.filePath = path;
                task.upFileSize = 0;
                task.time = new Date();
                task.userID = userID;
                task.isOrg=isOrg;
                uploadTaskDao.add(task);
            }
            startTask(taskId);
        }
        return task;
    }

    /**
     * Returns true even when no Uploader is loaded. The Uploader stays in allTask so startTask can
     * resume it.
     */
    public boolean stopTask(String taskID) {
        Uploader uploader = allTask.get(taskID);
        if (uploader != null) {
            uploader.stop();
        }
        return true;
    }

    /**
     * Returns false only when the task is neither loaded nor stored. Calling it on a running
     * Uploader has no effect, because Uploader.start ignores a second call.
     */
    public boolean startTask(String taskID) {
        Uploader uploader = allTask.get(taskID);
        if (uploader == null) {

            UploadTask task = uploadTaskDao.findById(taskID);
            if (task == null) {
                return false;
            }
            uploader = new Uploader(task, uploadTaskDao);
            uploader.setListener(uploadListener);
            allTask.put(taskID, uploader);
        }
        uploader.start();
        return true;
    }

    /**
     * Stops the worker before dropping the reference, then deletes the stored record whether or
     * not the task was loaded.
     */
    public void deleteTask(String taskID) {
        if (allTask.containsKey(taskID)) {
            allTask.get(taskID).stop();
            allTask.remove(taskID);
        }
        uploadTaskDao.deleteById(taskID);
    }

    /**
     * Prefers the in-memory task because its progress fields are updated by the running worker.
     */
    public UploadTask getTask(String taskId) {
        return allTask.containsKey(taskId) ? allTask.get(taskId).getTask() : uploadTaskDao.findById(taskId);
    }

    /**
     * Each stored row whose task is loaded is swapped for the live object, so callers see current
     * progress and upload state.
     */
    public List<UploadTask> getAllTask(Page page) {
        List<UploadTask> list = uploadTaskDao.findByUserId(userID, page);
        for (int i = 0; i < list.size(); i++) {
            if (allTask.containsKey(list.get(i).taskID)) {
                list.set(i, allTask.get(list.get(i).taskID).getTask());
            }
        }
        return list;
    }

    /**
     * Returns false when the current global listener refuses to give way.
     */
    public boolean setUploadListener(UploadListener uploadListener) {
        return this.uploadListener.setListener(uploadListener);
    }

    public boolean setTaskListener(UploadTask task, UploadListener uploadListener) {
        return this.uploadListener.setTaskListener(task, uploadListener);
    }

    /**
     * Affects only new task IDs, new records and getAllTask. Running uploaders and allTask are
     * left untouched.
     */
    public void changeUser(String userid) {
        userID = userid;
    }

    public String getUserID() {
        return userID;
    }


}

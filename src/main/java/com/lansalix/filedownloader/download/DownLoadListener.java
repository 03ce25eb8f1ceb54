/*
 * Callbacks through which a download reports its start, progress and stop (each with a paused
 * flag), success, or failure with its exception.
 */
package com.lansalix.filedownloader.download;

import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

/**
 * 文件下载监听
 */
public interface DownLoadListener {
    void onStart(SQLDownLoadInfo downLoadInfo);

    void onProgress(SQLDownLoadInfo downLoadInfo, boolean paused);

    void onStop(SQLDownLoadInfo downLoadInfo, boolean isPaused);

    void onSuccess(SQLDownLoadInfo downLoadInfo);

    void onError(SQLDownLoadInfo downLoadInfo, Exception e);
}

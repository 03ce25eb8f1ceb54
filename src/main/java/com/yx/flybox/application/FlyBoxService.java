/*
 * Runs as a started Android service that owns the app's upload and download managers and the web
 * socket manager, all kept in static fields so other code reaches them through static getters. The
 * transfer managers are created when the service is created, created again on a start request if
 * null, and stopped and cleared when it is destroyed. The web socket manager is made lazily from a
 * Config. Each finished download is saved through DownloadTaskDao.
 */
package com.yx.flybox.application;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.yx.flybox.dao.DownloadTaskDao;
import com.yx.flybox.model.Config;
import com.yx.flybox.upload.UploadManager;
import com.lansalix.filedownloader.download.DownLoadListener;
import com.lansalix.filedownloader.download.DownLoadManager;
import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

public class FlyBoxService extends Service {
    /**
     * 下载管理
     */
    private static DownLoadManager downLoadManager;

    /**
     * 上传管理
     */
    private static UploadManager uploadManager;

    public static UploadManager getUploadManager() {
        return uploadManager;
    }

    public static DownLoadManager getDownLoadManager() {
        return downLoadManager;
    }


    /**
     * Created by initizeWebSocket or updateConfig and not cleared by onDestroy, so it outlives the
     * service instance.
     */
    private static WebSocketManager webSocketManager;

    /**
     * Records each finished download, so the download tab lists it even when it had not loaded
     * yet; once loaded, the tab's own listener takes over and records too.
     */
    private final DownLoadListener mDownloadRecorder = new DownLoadListener() {
        @Override
        public void onStart(SQLDownLoadInfo downLoadInfo) {
        }

        @Override
        public void onProgress(SQLDownLoadInfo downLoadInfo, boolean paused) {
        }

        @Override
        public void onStop(SQLDownLoadInfo downLoadInfo, boolean isPaused) {
        }

        @Override
        public void onSuccess(SQLDownLoadInfo downLoadInfo) {
            new DownloadTaskDao(FlyBoxService.this).record(downLoadInfo);
        }

        @Override
        public void onError(SQLDownLoadInfo downLoadInfo, Exception e) {
        }
    };

    public static WebSocketManager getWebSocketManager() {
        return webSocketManager;
    }

    /**
     * The config is used only when no manager exists yet; later calls return the existing manager
     * and ignore their argument.
     */
    public static WebSocketManager initizeWebSocket(Config config) {
        WebSocketManager webSocketManager;
        if (FlyBoxService.webSocketManager != null) {
            webSocketManager = FlyBoxService.webSocketManager;
        } else {
            webSocketManager = new WebSocketManager(config);
            FlyBoxService.webSocketManager = webSocketManager;
        }
        return webSocketManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //上传文件的管理器
        uploadManager = new UploadManager(this);

        //下载管理
        downLoadManager = new DownLoadManager(this);
        downLoadManager.setSupportBreakpoint(true);
        // Breakpoint support lets downloads resume, and the recorder sees every task's events.
        downLoadManager.setAllTaskListener(mDownloadRecorder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Running transfers are stopped before the static fields are cleared, so the getters
        // return null until the service is created or started again.
        uploadManager.stopAllTask();

        downLoadManager.stopAllTask();
        downLoadManager = null;
        uploadManager = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Recreates whichever manager is null with the same setup as onCreate, so after a start
        // request both getters return non-null managers.
        if (downLoadManager == null) {
            downLoadManager = new DownLoadManager(this);
            downLoadManager.setSupportBreakpoint(true);
            downLoadManager.setAllTaskListener(mDownloadRecorder);
        }
        if (uploadManager == null) {
            uploadManager = new UploadManager(this);
        }
    }

    /**
     * Creates the manager from the new config if none exists; otherwise passes the config to the
     * existing one.
     */
    public static void updateConfig(Config config) {
        if (webSocketManager == null) {
            webSocketManager = new WebSocketManager(config);
        } else {
            webSocketManager.updateConfig(config);
        }
    }
}

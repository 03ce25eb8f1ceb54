/*
 * Download record that fits the downloader's TaskInfo contract onto plain fields. from copies task
 * id, user, name, path, size and url out of an SQLDownLoadInfo and stamps the current time. Each
 * new instance gets a random UUID as its @Id key.
 */
package com.yx.flybox.model.entity;

import com.zalvatia.annotation.db.Column;
import com.zalvatia.annotation.db.Id;
import com.lansalix.filedownloader.download.TaskInfo;
import com.lansalix.filedownloader.download.dbcontrol.bean.SQLDownLoadInfo;

import java.util.Date;
import java.util.UUID;

public class DownloadedTask extends TaskInfo {

    /**
     * A new random UUID for each instance, so two records built from the same task get distinct
     * keys.
     */
    @Id
    public String id = UUID.randomUUID().toString();

    @Column
    public String taskID;

    @Column
    public String userID;

    @Column
    public String fileName;

    @Column
    public String filePath;

    @Column
    public String url;

    @Column
    public long fileSize;

    @Column
    public Date time;

    @Override
    public String getTaskID() {
        return this.taskID;
    }

    public String getUserID() {
        return this.userID;
    }

    @Override
    public long getDownFileSize() {
        return this.fileSize;
    }

    @Override
    public long getFileSize() {
        return this.fileSize;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public void setFileSize(long fileSize) {
        this.fileSize=fileSize;
    }

    @Override
    public void setTaskID(String newTaskID) {
        this.taskID=newTaskID;
    }

    @Override
    public void setFileName(String name) {
        this.fileName = name;
    }

    public static DownloadedTask from(SQLDownLoadInfo info){
        DownloadedTask t = new DownloadedTask();
        t.taskID=info.getTaskID();
        t.userID=info.getUserID();
        t.fileName=info.getFileName();
        t.filePath=info.getFilePath();
        t.fileSize=info.getFileSize();
        t.url=info.getUrl();
        // Time is the moment of conversion, not a value read from info.
        t.time=new Date();
        return t;
    }
}

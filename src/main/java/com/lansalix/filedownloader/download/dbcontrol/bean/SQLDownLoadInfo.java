/*
 * Holds one task's url, names, path and sizes as a mutable record, read from TaskStore rows and
 * updated by the downloading worker; copy gives a separate snapshot that can be handed to another
 * thread.
 */
package com.lansalix.filedownloader.download.dbcontrol.bean;

/**
 * The stored record of one download task of one user. filePath is where the finished file lives.
 */
public class SQLDownLoadInfo {

    private String taskID;
    private String userID;
    private String url;
    private String fileName;
    private String filePath;
    /**
     * 0 while the total is not known.
     */
    private long fileSize;
    /**
     * Bytes held in the part file; reset to 0 for a new download.
     */
    private long downloadSize;

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    /**
     * Strings are shared, being immutable, so setters called later on either object do not affect
     * the other.
     */
    public SQLDownLoadInfo copy() {
        SQLDownLoadInfo c = new SQLDownLoadInfo();
        c.taskID = taskID;
        c.userID = userID;
        c.url = url;
        c.fileName = fileName;
        c.filePath = filePath;
        c.fileSize = fileSize;
        c.downloadSize = downloadSize;
        return c;
    }
}

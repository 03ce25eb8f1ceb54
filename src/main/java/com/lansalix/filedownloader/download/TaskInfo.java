package com.lansalix.filedownloader.download;

/**
 * A download task as shown in lists: a snapshot of the stored record plus the running state.
 */
public class TaskInfo {

    private String taskID;
    private String fileName;
    /**
     * 0 means the total is unknown.
     */
    private long fileSize;
    private long downFileSize;
    private boolean onDownloading;

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownFileSize() {
        return downFileSize;
    }

    public void setDownFileSize(long downFileSize) {
        this.downFileSize = downFileSize;
    }

    /**
     * Percentage 0..100, from the (overridable) sizes; 0 while the total is unknown.
     */
    public int getProgress() {
        long size = getFileSize();
        if (size <= 0) {
            return 0;
        }
        // Integer division rounds down: 999 of 1000 bytes gives 99. The result is capped at 100
        // when more arrives than the reported size.
        return (int) Math.min(100, getDownFileSize() * 100 / size);
    }

    public boolean isOnDownloading() {
        return onDownloading;
    }

    public void setOnDownloading(boolean onDownloading) {
        this.onDownloading = onDownloading;
    }
}

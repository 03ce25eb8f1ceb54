/*
 * Upload task with annotated fields for the file, md5, target dir and bytes sent; isOnUploading
 * has no annotation. toUploadInfo describes the bytes still to send.
 */
package com.yx.flybox.model.entity;

import com.zalvatia.annotation.db.Column;
import com.zalvatia.annotation.db.Id;

import java.util.Date;

public class UploadTask {

    @Id
    public String taskID;

    @Column
    public String userID;

    @Column
    public String fileName;

    @Column
    public String filePath;

    @Column
    public String md5;

    @Column
    public String dir;

    @Column
    public long fileSize = 0;

    @Column
    public long upFileSize = 0;

    @Column
    public boolean isOrg;

    @Column
    public Date time;

    public boolean isOnUploading;

    public boolean isUploaded() {
        // A zero-byte file never counts as uploaded, because upFileSize must be above 0.
        return upFileSize > 0 && upFileSize == fileSize;
    }

    public int getProgress() {
        // Integer percent, e.g. 512 of 2048 bytes gives 25; a zero size returns 0 instead of
        // dividing by zero.
        return fileSize == 0 ? 0 : (int) (upFileSize * 100 / fileSize);
    }

    public UploadInfo toUploadInfo() {
        UploadInfo info = new UploadInfo();
        info.dir = this.dir;
        info.name = this.fileName;
        info.size = this.fileSize;
        info.pos = this.upFileSize;
        // Remaining range: 2048 total with 512 sent gives pos 512 and len 1536.
        info.len = this.fileSize - this.upFileSize;
        info.code = this.md5;
        info.isOrg = this.isOrg;
        return info;
    }




}

/*
 * Check result holding a spaceFileId and the bytes already uploaded.
 */
package com.yx.flybox.model;

public class UploadCheck {
    public String spaceFileId;
    public long uploaded;

    //{"spaceFileId":"0","uploaded":"0"}
}

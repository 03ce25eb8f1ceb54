/*
 * CheckInfo extended with sFileId, the byte range len and pos, and an isOrg flag.
 */
package com.yx.flybox.model.entity;

public class UploadInfo extends CheckInfo{
    public String sFileId;
    public long len;
    public long pos;
    public boolean isOrg;
}

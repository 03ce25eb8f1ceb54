package com.yx.flybox.model;

/**
 * Sum carries the file MD5 and size is in bytes, per the note below.
 */
public class DownloadInfo {
    public String url;
    public String sum;
    public long size;
    /*
    /filebox/Download?did=ff8080815d7b0b04015d810980c66a95&type=1
    url
    Sum 文件md5值
    Size 文件字节数
     */
}

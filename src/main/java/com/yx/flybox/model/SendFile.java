/*
 * File-send payload: a sendId plus a nested File holding id, name and byte size.
 */
package com.yx.flybox.model;

public class SendFile {
    /**
     * 发送的文件ID , 可通过3.12接口获取文件信息，如：下载地址，MD5，文件大小等；
     */
    public String sendId;
    /**
     * 文件信息
     */
    public File file;

    /**
     * The sample's hashCode, time and from keys have no matching field here; only id, name and
     * size are kept.
     */
    public static class File
    {
        /*
        {"hashCode":"rqrpy0kfaR1330dc41f82d7b79a7208149877b0c3d","name":"u_logo.png","time":"2017-12-13 20:48:33","size":393,"from":"1513133291422275578"}
        */
        public String id;
        public String name;
        public long size;
    }
}

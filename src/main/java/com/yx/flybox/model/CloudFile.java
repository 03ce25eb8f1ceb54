package com.yx.flybox.model;

import java.util.Date;

/**
 * Cloud file entry; the sample shows Share, Cc, Uploaded and Fav as -1, so these ints can hold
 * values outside their documented ranges.
 */
public class CloudFile {
    public String id;
    public String name;
    public String ex;
    public Date time;
    public long size;

    /**
     * 访问权限，0:私有，1:公有，2:发布
     */
    public int share;
    public String userId;
    public String userName;

    public int cc;
    public int uploaded;
    public int fav;
    public int type;

    /**
     * Null unless download details were supplied alongside the file.
     */
    public DownloadInfo downloadInfo;
    /*
    {
        "Id": "",
            "Name": "522Magic.jpg",
            "Ex": "jpg",
            "Time": "2017-05-23 14:44:25",
            "Size": 139295,
            "Share": -1,
            "UsetId": "13a07dd213902d8801",
            "UserName": "",
            "Cc": -1,
            "Uploaded": -1,
            "Fav": -1,
            "Type": 0,
            "downloadInfo": {
            "Event": 0,
                "EventResult": 0,
                "Msg": "",
                "Url": "",
                "Name": "522Magic.jpg",
                "Size": 139295,
                "Md5": "0a5123958368cd8f21a438fdee5de94c"
        }
    }
    */
}

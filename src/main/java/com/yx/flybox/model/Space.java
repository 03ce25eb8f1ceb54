package com.yx.flybox.model;

/**
 * Storage quota; sample shows Size 500 with Used 13.
 */
public class Space {
    public String id;
    public long size;
    public long used;
    public String rootDir;

    /*
    "MySpace": {
        "ID": "ff8080816097d5a101609d7b93950038",
            /Files/upload
        "ROOTDIR": "files/upload",//不再由web解析
            "Size": 500,
            "Used": 13
    },
     */
}

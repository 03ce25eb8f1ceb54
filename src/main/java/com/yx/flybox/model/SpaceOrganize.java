package com.yx.flybox.model;

/**
 * Personal and organisation quotas plus flags that may close each space.
 */
public class SpaceOrganize {

    public Space mySpace;
    public Space orgSpace;

    public boolean closeUserSpace;
    public boolean closeOrgSpace;
    /**
     * Text shown when the matching close flag is set; may be empty.
     */
    public String closeUserSpaceMsg;
    public String closeOrgSpaceMsg;

    /*
    {
        "mySpace": {
            "ID": "ff8080816097d5a101609d7b93950038",
                "ROOTDIR": "files/upload",//不再由web解析
                "Size": 500,
                "Used": 13
        },
        "orgSpace": {
            "ID": "1",
                "ROOTDIR": "files/org",//不再由web解析
                "Size": 102400,
                "Used": 0
        },
        "closeUserSpace": false,
            "closeOrgSpace": false,
            "closeUserSpaceMsg": "",
            "closeOrgSpaceMsg": ""
    }
    */
}

/*
 * Group record shaped like the sample JSON; ParentId and MemberCount arrive there as strings, so
 * memberCount is kept as a String.
 */
package com.yx.flybox.model;

public class GroupInfo {

    public String id;
    public String parentId;
    public String name;
    public String memberCount;

    /*
            {
                "Id": "ff80808194f7d8600194f82fbe770074",
                    "Name": "htt",
                    "ParentId": "0",
                    "MemberCount": "2"
            }
        */
}

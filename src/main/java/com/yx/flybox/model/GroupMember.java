/*
 * Group member record with id, name, sex, phone and an integer memberCount.
 */
package com.yx.flybox.model;

public class GroupMember {
    public String id;
    public String name;
    public String sex;
    public int memberCount;
    public String tel;

    /*
            {
                "Id": "ff80808194f69f1e0194f6ed2be70004",
                    "MemberCount": "0",
                    "Sex": "男"
            }
        */
}

package com.yx.flybox.model;

/**
 * Logged-in user profile fields.
 */
public class User {
    public String id;
    public String name;
    public String sex;
    public String groupId;

    //     "Id": "ff8080816097d5a101609d7b64950035",
    //     "GroupId": "ff8080816097ce6f016097ee63030039",
    //     "Name": "自建用户",
    //     "Sex": "男"
}

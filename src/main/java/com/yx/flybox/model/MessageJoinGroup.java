/*
 * System message that names the user who joined a group.
 */
package com.yx.flybox.model;

public class MessageJoinGroup extends MessageSystem {
    public String userId;
    public String userName;

    @Override
    public String getMessage() {
        // Joins the two strings with no separator, so userName "A" and message "B" give "AB"; a
        // null userName becomes the text "null".
        return userName + super.getMessage();
    }

    /*
        {
            "msgType":3,
            "groupId":"688584434846757",
            "groupIdName":"我的测试3号群",
            "userId":"1513128551356675947",
            "userName":"3号群管",
            "message":"接受邀请加入该群",
            "userImg":"u_logo.png",
            "msgId":"1513132949939476145"
        }
    */
}

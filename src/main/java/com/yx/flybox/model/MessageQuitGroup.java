package com.yx.flybox.model;

/**
 * Quit notice; the sample carries only userId beyond the base fields.
 */
public class MessageQuitGroup extends MessageSystem {
    public String userId;

    /*
        {
            "msgType": 6,
                "groupId": "ff8080815e143f74015e147203a50193",
                "userId": "ff8080815dfe7261015e020cfab30002",
                "message": "退出群！"
        }
    */
}

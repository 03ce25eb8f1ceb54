package com.yx.flybox.model;

/**
 * Incoming message; fromType decides whether from or to names the session.
 */
public class MessageReceive extends Message {
    /**
     * 群ID
     */
    public String to;
    /**
     * 发送者类型
     * 1：用户发送给用户（双人对话）
     * 4：组发送者
     */
    public int fromType;
    /*
        {
            "from":"13a041dd5c2626ef18f",
            "to":"13a041dd62461caf03c",
            "time":"2017-05-22 23:39:53",
            "fromType":1,
            "content":"连接本地有时也要检测远程数据...",
            "id":"1495467593231646"
        }
     */
}

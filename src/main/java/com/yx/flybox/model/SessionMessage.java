package com.yx.flybox.model;

import java.util.List;

/**
 * One session's messages as returned by the server.
 */
public class SessionMessage {
    public String sessionId;
    public List<Message> msgs;

    /*{
        "sessionId":	"1496218828700890",		//Session的ID
        "msgs":[{
        "content":	"消息内容",
        "from”:	"发送方(用户ID)",
        "time”:	"发送时间 yyyy-MM-dd HH:mm:ss",
        "id”:	"消息ID"
        }],
        "success":	true				//是否成功，成功返回true，异常返回false
    }*/


}

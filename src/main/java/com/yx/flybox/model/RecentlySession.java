package com.yx.flybox.model;

import java.util.Date;

/**
 * Summary row for a recent conversation.
 */
public class RecentlySession {
    public String sessionId;
    public String target;
    public int targetType;
    //获取Session title
    public String name;
    //获取Session 未读消息的数量

    public int newMessageCount = 0;
    //Session 最后一条消息的时间
    public Date time;
    //Session 最后一条消息的内容
    public String lastContent;
}

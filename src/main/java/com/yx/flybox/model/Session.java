/*
 * Chat session record. from builds one from a received message, taking the sender for direct chats
 * and the destination otherwise.
 */
package com.yx.flybox.model;

import com.yx.flybox.constant.TargetTypes;

public class Session {
    /*
    {"id":"1496218828750191","timeout":180,"title":"","md5":"4a6a61a33a8dd30339f622432207c869","fileTrans":null,"uuid":"a935b91c-e6da-4924-9186-1983bf2e841a","isleap":1}
     */
    public String id;
    public String title;

    public String target;
    public int targetType;

    public static Session from(MessageReceive msg) {
        Session session = new Session();
        //包括Session.id title 属性
        //用户
        if (msg.fromType == TargetTypes.friend) {
            session.target = msg.from;
        }
        //组
        else {
            session.target = msg.to;
        }
        session.targetType = msg.fromType;
        return session;
    }
}

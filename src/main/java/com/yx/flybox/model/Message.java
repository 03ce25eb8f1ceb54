/*
 * Base chat message. copy moves id, sender, time, content and title from another message into this
 * one and returns this, so subclasses can add to it.
 */
package com.yx.flybox.model;

import android.text.TextUtils;

import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.model.entity.LoginUser;

import java.util.Date;

public class Message {

    public String id;
    public Date time;

    public String from;
    public String content;
    public String title;

    public Message copy(Message msg) {
        this.id = msg.id;
        this.from = msg.from;
        this.time = msg.time;
        this.content = msg.content;
        this.title = msg.title;
        return this;
    }

    //判断这条消息是否由当前登录用户发送
    public boolean isFromSelf() {
        LoginUser user = FlyBoxApplication.getFlyBoxApp().getLoginUser();
        // False when nobody is logged in; two null ids count as equal.
        return (user != null) && TextUtils.equals(this.from, user.user.id);
    }

    public boolean sendding;
    public String downloadinfo;
    public long received;
    public long receivetotal;
}

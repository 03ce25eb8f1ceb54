/*
 * System notice (joins, quits, removals) whose text arrives in message. getMessage exposes that
 * text so subclasses can decorate it. copy fills the base fields and then replaces content with
 * the notice text.
 */
package com.yx.flybox.model;

import android.text.TextUtils;

public class MessageSystem extends MessageContent {
//    {
//        "msgType":2,
//            "groupId":"1513644699648630640",
//            "userId":"ff8080816097d5a101609d7b64950035",
//            "message":"用户ff8080816097d5a101609d7b64950035退出群1513644699648630640。",
//            "keepers":"ff8080816097d5a101609d7b64950035"
//    }

    public String message;

    //{"msgType":3,"groupid":"1495617571074972","groupid_name":"10 创建一个群","userId":"13a041dd62458ac6905","user_name":"扁担","message":"接受邀请加入该群","userImg":"u_logo.png"}

    //{"msgType":4,"groupid":"1512115394021725","message":"扫码1号加入群：\"迪乌刀\"群，群主：群主110"}

    //{"msgType":6,"userId":"ff8080815dfe7261015e020cfab30002","groupId":"ff8080815e4f2979015e4f6cdd860096","message":"退出群！"}
    //{"keepers":"ff8080815e53ad87015e53d8750e0002,ff8080815e53ad87015e53e309230004","action":"7","value":"ff8080815e53ad87015e53e309230004","msgType":7,"userId":"1","groupId":"ff8080815e53ad87015e53be0e8c0001","message":"用户ff8080815e53ad87015e53e309230004被群主移除！"}


    public String getMessage(){
        return message;
    }

    //复制消息，有系统消息文本时以其作为内容
    @Override
    public Message copy(Message msg) {
        super.copy(msg);
        // Checks this object's own message, not the source's. When it is null or empty, the
        // content copied from msg stays; otherwise the notice text wins, because super.copy ran
        // first.
        if (!TextUtils.isEmpty(this.message)) {
            this.content = this.message;
        }
        return this;
    }
}

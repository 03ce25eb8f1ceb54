/*
 * Fetches a session's messages and sends chat messages over the web socket. The two send methods
 * build the same to/targetType/sessionId field string and differ only in their action code,
 * friendMsg or groupMsg. The message text goes to send as a separate argument.
 */
package com.yx.flybox.api.socket;

import com.yx.flybox.annotation.WebAction;
import com.yx.flybox.framework.network.AbstractWebSocket;
import com.yx.flybox.model.MessageResponse;
import com.yx.flybox.model.Session;
import com.yx.flybox.model.SessionMessage;

public class MessageApi extends AbstractWebSocket {

    public final static int friendMsg = 100;
    public final static int getMessages = 160;
    public final static int groupMsg = 150;
    public final static int getMessagesByTime = 170;

    @WebAction(getMessages)
    public static SessionMessage getMessages(Session session) throws Exception {
        // Asks for 20 messages with an empty time field, so session id "s1" gives
        // sessionId=s1&count=20&time=.
        String tmp = "sessionId=%s&count=20&time=";
        return send(String.format(tmp, session.id)).to(SessionMessage.class);
    }

    @WebAction(friendMsg)
    public static MessageResponse sendFriendMsg(String to, int targetType, String sessionId, String msg) throws Exception {
        String tmp = "to=%s&targetType=%d&sessionId=%s";
        return send(String.format(tmp, to, targetType, sessionId), msg).to(MessageResponse.class);
    }

    @WebAction(groupMsg)
    public static MessageResponse sendGroupMsg(String to, int targetType, String sessionId, String msg) throws Exception {
        String tmp = "to=%s&targetType=%d&sessionId=%s";
        return send(String.format(tmp, to, targetType, sessionId), msg).to(MessageResponse.class);
    }
}

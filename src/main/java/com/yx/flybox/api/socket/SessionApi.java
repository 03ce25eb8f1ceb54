/*
 * Manages chat sessions over the web socket: listing recent sessions, opening and closing a chat,
 * and fetching one session's details. startChat and endChat return nothing, read no reply and
 * build the same field string, differing only in action code.
 */
package com.yx.flybox.api.socket;

import com.yx.flybox.annotation.WebAction;
import com.yx.flybox.annotation.WebActionSendOnly;
import com.yx.flybox.framework.network.AbstractWebSocket;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.model.Session;

import java.util.List;

public class SessionApi extends AbstractWebSocket {

    public final static int getSessionInfo = 300;
    public final static int startChat = 310;
    public final static int endChat = 320;
    public final static int getLeaveCount = 330;
    public final static int getRecentlySessions = 340;

    @WebAction(getRecentlySessions)
    public static List<RecentlySession> getRecentlySessions() throws Exception {
        return send("").toList(RecentlySession.class);
    }

    @WebAction(startChat)
    @WebActionSendOnly
    public static void startChat(Session session) throws Exception {
        // String.format throws if targetType is not an integer type. For example, targetType 1,
        // target "u5" and id "s9" give targetType=1&target=u5&sessionId=s9.
        String tmp = "targetType=%d&target=%s&sessionId=%s";
        send(String.format(tmp, session.targetType, session.target, session.id));
    }

    @WebAction(endChat)
    @WebActionSendOnly
    public static void endChat(Session session) throws Exception {
        String format = "targetType=%d&target=%s&sessionId=%s";
        send(String.format(format, session.targetType, session.target, session.id));
    }

    @WebAction(getSessionInfo)
    public static Session getSessionInfo(Session session) throws Exception {
        // The lookup keys on targetType and target only; sessionId is not sent.
        String format = "targetType=%d&target=%s";
        return send(String.format(format, session.targetType, session.target)).to(Session.class);
    }
}

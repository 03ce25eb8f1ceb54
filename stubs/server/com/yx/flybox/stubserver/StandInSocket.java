/*
 * Stand-in for the IM server's socket: a small working replacement written from the app's
 * socket API classes. Request `tag$p0$p1`, reply `tag$<envelope>`, push `code$<envelope>`.
 */
package com.yx.flybox.stubserver;

import com.yx.flybox.stubserver.StandInData.Group;
import com.yx.flybox.stubserver.StandInData.Msg;
import com.yx.flybox.stubserver.StandInData.Sess;
import com.yx.flybox.stubserver.StandInData.User;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.yx.flybox.stubserver.StandInData.GSON;
import static com.yx.flybox.stubserver.StandInData.TAG_JSON;
import static com.yx.flybox.stubserver.StandInData.envelope;
import static com.yx.flybox.stubserver.StandInData.map;
import static com.yx.flybox.stubserver.StandInServer.query;

class StandInSocket extends WebSocketServer {

    /** One open connection: its client id, its logged-in user and the chats it has open. */
    static class Client {
        final String clientId = UUID.randomUUID().toString();
        String userId, token;
        final Set<String> open = new HashSet<>();
    }

    private final StandInServer server;
    private final StandInData data;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    private StandInSocket(StandInServer server, int port) {
        super(new InetSocketAddress(StandInServer.HOST, port));
        this.server = server;
        this.data = server.data;
        setReuseAddr(true);
    }

    static StandInSocket open(StandInServer server, int port) throws Exception {
        StandInSocket s = new StandInSocket(server, port);
        s.start();
        if (!s.started.await(10, TimeUnit.SECONDS) || s.failure != null) {
            s.stop(0);
            throw s.failure != null ? s.failure : new IllegalStateException("socket did not start on " + port);
        }
        return s;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Client());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        } else {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String frame) {
        int d = frame.indexOf('$');
        String tag = d < 0 ? frame : frame.substring(0, d), rest = d < 0 ? "" : frame.substring(d + 1);
        String code = tag.contains("-") ? tag.substring(0, tag.indexOf('-')) : tag;
        // p1 (free text) is used by actions 1, 100 and 150 only; elsewhere p0 runs to the last '$'.
        boolean twoParts = code.equals("1") || code.equals("100") || code.equals("150");
        int cut = twoParts ? rest.indexOf('$') : rest.lastIndexOf('$');
        String p0 = cut < 0 ? rest : rest.substring(0, cut), p1 = cut < 0 ? "" : rest.substring(cut + 1);
        String reply;
        try {
            synchronized (data) {
                Object result = action(conn, conn.<Client>getAttachment(), code, query(p0), p1);
                reply = envelope(true, "", result);
            }
        } catch (StandInServer.Refused e) {
            reply = envelope(false, e.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = envelope(false, String.valueOf(e), null);
        }
        if (!code.equals("20") && !code.equals("310") && !code.equals("320")) conn.send(tag + "$" + reply);
    }

    private Object action(WebSocket conn, Client c, String code, Map<String, String> p, String text) {
        if (code.equals("1")) return map("clientId", c.clientId);
        if (code.equals("10")) {
            User u = data.login(String.valueOf(p.get("userName")), String.valueOf(p.get("pwd")));
            if (u == null) throw new StandInServer.Refused("用户名或密码错误");
            data.tokens.remove(c.token);
            c.userId = u.id;
            c.open.clear();
            String token = c.token = data.newToken();
            data.tokens.put(token, u.id);
            return map("user", map("id", u.id, "name", u.name, "sex", u.sex, "groupId", u.groupId),
                    "time", new Date(), "Token", token);
        }
        User me = c.userId == null ? null : data.users.get(c.userId);
        if (me == null) throw new StandInServer.Refused("请先登录");
        switch (code) {
            case "20":
                data.tokens.remove(c.token);
                c.userId = null;
                c.open.clear();
                return null;
            case "100":
            case "150": {
                int type = StandInServer.intOr(p.get("targetType"), code.equals("100") ? 1 : 4);
                Sess s = sessionFor(me, p.get("sessionId"), type, p.get("to"));
                if (text.isEmpty()) throw new StandInServer.Refused("消息不能为空");
                Msg m = data.addMessage(s, me.id, text);
                boolean notified = pushMessage(s, m);
                countUnread(s, m);
                return map("id", m.id, "sended", true, "notified", notified, "time", m.time);
            }
            case "160": {
                Sess s = data.sessions.get(p.get("sessionId"));
                if (s == null || !data.members(s).contains(me.id)) throw new StandInServer.Refused("会话不存在");
                int count = StandInServer.intOr(p.get("count"), 20);
                List<Object> msgs = new ArrayList<>();
                for (int i = Math.max(0, s.msgs.size() - count); i < s.msgs.size(); i++) {
                    Msg m = s.msgs.get(i);
                    msgs.add(map("id", m.id, "time", m.time, "from", m.from, "content", data.deliver(m.content),
                            "title", data.userName(m.from)));
                }
                // a session with no messages yet comes without a list
                return map("sessionId", s.id, "msgs", msgs.isEmpty() ? null : msgs);
            }
            case "240": {
                User u = data.users.get(p.get("friendId"));
                if (u == null) throw new StandInServer.Refused("用户不存在");
                return server.friendJson(me.id, u, null);
            }
            case "250": {
                Group g = data.groups.get(p.get("groupId"));
                if (g == null) throw new StandInServer.Refused("讨论组不存在");
                if (g.name == null) return null; // a group seeded without a name has no info to give
                return map("id", g.id, "parentId", "0", "name", g.name, "memberCount", String.valueOf(g.members.size()));
            }
            case "300": {
                int type = StandInServer.intOr(p.get("targetType"), 1);
                Sess s = sessionFor(me, null, type, p.get("target"));
                return map("id", s.id, "title", data.titleFor(s, me.id), "target", data.targetFor(s, me.id), "targetType", s.type);
            }
            case "310":
            case "320": {
                Sess s = data.sessions.get(p.get("sessionId"));
                if (s == null) return null;
                if (code.equals("310")) {
                    c.open.add(s.id);
                    data.unreadOf(me.id).remove(s.id);
                } else {
                    c.open.remove(s.id);
                }
                return null;
            }
            case "340":
                return recent(me);
            case "400": {
                Group g = data.groups.get(p.get("groupId"));
                if (g == null) throw new StandInServer.Refused("讨论组不存在");
                if (g.members.contains(me.id)) throw new StandInServer.Refused("已在讨论组中");
                g.members.add(me.id);
                String hello = p.get("msg") == null ? "" : "：" + p.get("msg");
                systemMessage(g, me, "JoinGroup", 3, me.name + "加入讨论组" + hello);
                return null;
            }
            case "410": {
                Group g = data.groups.get(p.get("groupId"));
                if (g == null || !g.members.contains(me.id)) throw new StandInServer.Refused("不在该讨论组中");
                systemMessage(g, me, "QuitGroup", 6, me.name + "退出讨论组");
                g.members.remove(me.id);
                if (g.members.isEmpty()) data.groups.remove(g.id);
                else if (g.owner.equals(me.id)) g.owner = g.members.get(0);
                return null;
            }
            case "420": {
                Group g = data.groups.get(p.get("groupId"));
                if (g == null || !g.members.contains(me.id)) throw new StandInServer.Refused("不在该讨论组中");
                StringBuilder names = new StringBuilder();
                for (String id : String.valueOf(p.get("userIds")).split(",")) {
                    User u = data.users.get(id.trim());
                    if (u == null || g.members.contains(u.id)) continue;
                    g.members.add(u.id);
                    names.append(names.length() == 0 ? "" : "、").append(u.name);
                }
                if (names.length() == 0) throw new StandInServer.Refused("没有可邀请的成员");
                systemMessage(g, me, "InviteGroupMember", 3, me.name + "邀请" + names + "加入讨论组");
                return null;
            }
            default:
                throw new StandInServer.Refused("不支持的操作：" + code);
        }
    }

    /** The session named by sessionId, else the one for (type, target); the caller must belong to it. */
    private Sess sessionFor(User me, String sessionId, int type, String target) {
        Sess s = sessionId == null || sessionId.isEmpty() ? null : data.sessions.get(sessionId);
        if (s == null) {
            if (target == null || target.isEmpty()) throw new StandInServer.Refused("缺少会话对象");
            boolean known = type == 1 ? data.users.containsKey(target) && !target.equals(me.id)
                    : type == 4 ? data.groups.containsKey(target) : data.friendGroups.containsKey(target);
            if (!known) throw new StandInServer.Refused("会话对象不存在");
            s = data.session(me.id, type, target);
        }
        if (!data.members(s).contains(me.id)) throw new StandInServer.Refused("不是该会话的成员");
        return s;
    }

    private void systemMessage(Group g, User me, String cmd, int msgType, String text) {
        String content = TAG_JSON + GSON.toJson(map("cmd", cmd, "msgType", msgType, "groupId", g.id,
                "userId", me.id, "userName", me.name, "message", text));
        Sess s = data.session(me.id, 4, g.id);
        Msg m = data.addMessage(s, me.id, content);
        pushMessage(s, m);
        countUnread(s, m);
    }

    /** Sends push 100/150 (MessageReceive) to the open connections of the other members; true if any. */
    boolean pushMessage(Sess s, Msg m) {
        String frame = (s.type == 1 ? "100" : "150") + "$" + envelope(true, "", map("id", m.id, "time", m.time,
                "from", m.from, "to", m.to, "fromType", m.fromType, "content", data.deliver(m.content),
                "title", data.userName(m.from)));
        boolean any = false;
        List<String> members = data.members(s);
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null && c.userId != null && !c.userId.equals(m.from) && members.contains(c.userId) && conn.isOpen()) {
                conn.send(frame);
                any = true;
            }
        }
        return any;
    }

    /** One more unread message for each other member who does not have the chat open. */
    private void countUnread(Sess s, Msg m) {
        Set<String> reading = new HashSet<>();
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null && c.userId != null && c.open.contains(s.id)) reading.add(c.userId);
        }
        for (String id : data.members(s)) {
            if (id.equals(m.from) || reading.contains(id)) continue;
            Map<String, Integer> u = data.unreadOf(id);
            u.put(s.id, u.containsKey(s.id) ? u.get(s.id) + 1 : 1);
        }
    }

    /** The user's sessions that have messages, newest first, with unread counts. */
    private List<Object> recent(User me) {
        List<Sess> list = new ArrayList<>();
        for (Sess s : data.sessions.values()) if (!s.msgs.isEmpty() && data.members(s).contains(me.id)) list.add(s);
        Collections.sort(list, new Comparator<Sess>() {
            @Override
            public int compare(Sess a, Sess b) {
                return last(b).time.compareTo(last(a).time);
            }
        });
        List<Object> out = new ArrayList<>();
        Map<String, Integer> unread = data.unreadOf(me.id);
        for (Sess s : list) {
            Msg m = last(s);
            out.add(map("sessionId", s.id, "target", data.targetFor(s, me.id), "targetType", s.type,
                    "name", data.titleFor(s, me.id), "newMessageCount", unread.containsKey(s.id) ? unread.get(s.id) : 0,
                    "time", m.time, "lastContent", data.deliver(m.content)));
        }
        return out;
    }

    private static Msg last(Sess s) {
        return s.msgs.get(s.msgs.size() - 1);
    }

    String userOfClient(String clientId) {
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null && c.clientId.equals(clientId)) return c.userId;
        }
        return null;
    }

    boolean isOnline(String userId) {
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null && userId.equals(c.userId)) return true;
        }
        return false;
    }
}

/*
 * Keeps one WebSocket client to the configured server and uses it as a request/reply channel.
 * send() queues a Waiting under the request's tag, writes the frame, and blocks until one of three
 * things happens: onFrame hands it the body of the first reply with that tag, the connection
 * closes, or READ_TIMEOUT passes. Frames that no request is waiting for go to onPush, which posts
 * chat messages to the main thread and stores client info. mClient is replaced under the manager's
 * lock by connect(), openClient() and the delayed reconnect(); a close fails every pending request
 * before the retry. The recent-session list has its own lock; it is reloaded from the server and
 * updated by each sent or received message.
 */
package com.yx.flybox.application;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.andrestful.api.Response;
import com.yx.flybox.api.flybox.FileSendApi;
import com.yx.flybox.api.flybox.upload.UploaderApi;
import com.yx.flybox.api.socket.ClientApi;
import com.yx.flybox.api.socket.MessageApi;
import com.yx.flybox.api.socket.SessionApi;
import com.yx.flybox.constant.TargetTypes;
import com.yx.flybox.constant.WebSocketActions;
import com.yx.flybox.framework.network.AbstractRequester;
import com.yx.flybox.model.ClientInfo;
import com.yx.flybox.model.Config;
import com.yx.flybox.model.MessageReceive;
import com.yx.flybox.model.MessageResponse;
import com.yx.flybox.model.MessageSendFile;
import com.yx.flybox.model.RecentlySession;
import com.yx.flybox.model.SendFile;
import com.yx.flybox.model.Session;
import com.yx.flybox.model.UploadCheck;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.model.entity.UploadInfo;
import com.yx.flybox.upload.UploadManager;
import com.yx.flybox.upload.UploadViewerListener;
import com.yx.flybox.model.entity.UploadTask;
import com.zalvatia.adapter.AfListAdapter;
import com.zalvatia.application.AfApplication;
import com.zalvatia.thread.AfTask;
import com.zalvatia.util.java.AfMD5;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * The IM socket: one connection to the configured server. A request frame is {@code tag$p0$p1};
 * the reply {@code tag$<json>} completes the oldest request waiting on that tag, and any other
 * frame is a push ({@code code$<json>}). Also keeps the recent sessions and their unread counts.
 */
public class WebSocketManager {

    /**
     * How long, in ms, openClient waits for the socket to become open before failing.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * How long, in ms, a request in send() waits for its reply.
     */
    private static final int READ_TIMEOUT = 20000;

    /**
     * Posts received chat messages so that onReceive and its notifications run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending requests per tag, in send order. onFrame completes the head of the queue, so replies
     * that share a tag are matched first in, first out. The map is guarded by its own monitor.
     */
    private final Map<String, LinkedList<Waiting>> mWaiting = new HashMap<>();
    private final List<RecentlySession> mSessions = new ArrayList<>();
    /**
     * Ids of messages already counted as unread, so a message pushed again is not counted twice.
     * logout clears the set.
     */
    private final Set<String> mCounted = new HashSet<>();
    private Config mConfig;
    private Client mClient;
    /**
     * The user that logout signs off. It is refreshed from the logged-in user on each send and
     * from a login reply.
     */
    private String mUserId;

    public WebSocketManager(Config config) {
        mConfig = config;
        connect();
    }

    public void updateConfig(Config config) {
        mConfig = config;
        connect();
    }

    /**
     * The new client becomes current before the old one is closed, so the old client's onClose →
     * reconnect sees that it is no longer mClient and does not start a second connection.
     */
    private synchronized void connect() {
        Client old = mClient;
        mClient = new Client(URI.create(serverUrl()));
        if (old != null) {
            old.close();
        }
        mClient.connect();
    }

    private String serverUrl() {
        if (mConfig.WebServers != null && !mConfig.WebServers.isEmpty()) {
            return mConfig.WebServers.get(0);
        }
        Config.Server server = mConfig.Servers.get(0);
        return "ws://" + server.IP + ":" + server.Port + "/";
    }

    /**
     * With sendOnly true, the frame is written and null is returned without waiting. Otherwise the
     * call blocks and throws ConnectException if the socket cannot open or closes, or
     * TimeoutException if no reply with this tag arrives in time.
     */
    public WebSocketResponse send(String tag, String frame, boolean sendOnly) throws Exception {
        LoginUser user = FlyBoxApplication.getFlyBoxApp().getLoginUser();
        if (user != null) {
            mUserId = user.user.id;
        }
        Client client = openClient();
        if (sendOnly) {
            client.send(frame);
            return null;
        }
        // The Waiting is registered before the frame is sent, so a reply that arrives immediately
        // still finds it.
        Waiting waiting = new Waiting();
        synchronized (mWaiting) {
            LinkedList<Waiting> queue = mWaiting.get(tag);
            if (queue == null) {
                mWaiting.put(tag, queue = new LinkedList<>());
            }
            queue.add(waiting);
        }
        try {
            client.send(frame);
            WebSocketResponse response = new WebSocketResponse(waiting.await(READ_TIMEOUT));
            if (tag.startsWith(ClientApi.login + "-")) {
                // the logged-in user, whom logout() signs off even when no other call came between
                LoginUser login = response.to(LoginUser.class);
                if (login != null && login.user != null) {
                    mUserId = login.user.id;
                }
            }
            return response;
        } finally {
            // The Waiting is removed whether it was answered, failed or timed out. A late reply
            // then finds no waiter for this request and is handled as a push.
            synchronized (mWaiting) {
                LinkedList<Waiting> queue = mWaiting.get(tag);
                if (queue != null) {
                    queue.remove(waiting);
                }
            }
        }
    }

    /**
     * Under the manager's lock, a closed client is replaced by a new one with the same URI. The
     * open wait happens outside the lock, in 20 ms steps for up to CONNECT_TIMEOUT. A client that
     * is still connecting is waited on, not replaced.
     */
    private Client openClient() throws Exception {
        Client client;
        synchronized (this) {
            client = mClient;
            if (client.isClosed()) {
                client = mClient = new Client(client.getURI());
                client.connect();
            }
        }
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
        while (!client.isOpen() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (!client.isOpen()) {
            throw new ConnectException("socket not connected: " + client.getURI());
        }
        return client;
    }

    private void onFrame(String frame) {
        // Splits the frame at the first '$': "7$a$b" gives tag "7" and body "a$b". A frame without
        // '$' is all tag, with an empty body.
        int index = frame.indexOf('$');
        String tag = index < 0 ? frame : frame.substring(0, index);
        String body = index < 0 ? "" : frame.substring(index + 1);
        synchronized (mWaiting) {
            LinkedList<Waiting> queue = mWaiting.get(tag);
            if (queue != null && !queue.isEmpty()) {
                // Completes the oldest waiter for this tag and returns, so the frame is not also
                // treated as a push.
                queue.removeFirst().complete(body);
                return;
            }
        }
        // Pushes are handled outside the mWaiting lock.
        onPush(tag, new WebSocketResponse(body));
    }

    private void onPush(String code, WebSocketResponse response) {
        try {
            // Push codes are numbers but the tag is text, so each code is compared as a string.
            if (String.valueOf(WebSocketActions.friendMsg).equals(code)
                    || String.valueOf(WebSocketActions.groupMsg).equals(code)) {
                final MessageReceive message = response.to(MessageReceive.class);
                mHandler.post(new Runnable() {
                    public void run() {
                        onReceive(message);
                    }
                });
            } else if (String.valueOf(WebSocketActions.clientInfo).equals(code)) {
                FlyBoxApplication.getFlyBoxApp().setClent(response.to(ClientInfo.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onReceive(MessageReceive message) {
        FlyBoxApplication app = FlyBoxApplication.getFlyBoxApp();
        // Moves the sender's session to the top before the unread count is considered.
        RecentlySession session = newRecentlySessions(message, false);
        // The unread count is raised and the session notified only when app.notify(message)
        // returns false.
        if (!app.notify(message)) {
            // a file message is pushed again once its upload completes: count it once
            if (message.id == null || mCounted.add(message.id)) {
                session.newMessageCount++;
            }
            app.notify(session);
        }
    }

    private void onOpen() {
        // Fetches client info in a posted AfTask rather than inside the socket callback.
        AfApplication.postTask(new AfTask() {
            @Override
            protected void onWorking() throws Exception {
                FlyBoxApplication.getFlyBoxApp().setClent(ClientApi.clientInfo());
            }
        });
    }

    /** A lost (or failed) connection of the current client is made again after 2 s. */
    private void reconnect(final Client lost) {
        AfApplication.postTask(new AfTask() {
            @Override
            protected void onWorking() throws Exception {
                Thread.sleep(2000);
                synchronized (WebSocketManager.this) {
                    // Retries only if the lost client is still current. A client that connect() or
                    // openClient() has already replaced starts no new connection.
                    if (lost == mClient) {
                        connect();
                    }
                }
            }
        });
    }

    /**
     * Fails every pending request with ConnectException and empties the queues; the tag keys stay
     * in the map. This runs on the close of any client.
     */
    private void onClose() {
        synchronized (mWaiting) {
            for (LinkedList<Waiting> queue : mWaiting.values()) {
                for (Waiting waiting : queue) {
                    waiting.fail(new ConnectException("socket closed"));
                }
                queue.clear();
            }
        }
    }

    /**
     * Local sessions and counts are cleared at once. The saved user id is copied first, so the
     * posted task can still sign that user off and then refresh the client info.
     */
    public void logout() {
        final String userId = mUserId;
        mUserId = null;
        synchronized (mSessions) {
            mSessions.clear();
        }
        mCounted.clear();
        AfApplication.postTask(new AfTask() {
            @Override
            protected void onWorking() throws Exception {
                if (userId != null) {
                    ClientApi.logout(userId);
                }
                FlyBoxApplication.getFlyBoxApp().setClent(ClientApi.clientInfo());
            }
        });
    }

    public List<RecentlySession> getRecentlySessions() {
        synchronized (mSessions) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return new ArrayList<>(mSessions);
        }
    }

    /**
     * Replaces the local list, including its unread counts, with the server's list; a null answer
     * leaves it empty.
     */
    public List<RecentlySession> getTaskRecentlySessions() throws Exception {
        List<RecentlySession> sessions = SessionApi.getRecentlySessions();
        synchronized (mSessions) {
            mSessions.clear();
            if (sessions != null) {
                mSessions.addAll(sessions);
            }
            return new ArrayList<>(mSessions);
        }
    }

    public void updateAdapter(AfListAdapter<RecentlySession> adapter) {
        adapter.set(getRecentlySessions());
    }

    /**
     * Total unread count: the sum of newMessageCount over all recent sessions.
     */
    public int getMessageCount() {
        int count = 0;
        synchronized (mSessions) {
            for (RecentlySession session : mSessions) {
                count += session.newMessageCount;
            }
        }
        return count;
    }

    public void readMessage(Session session) {
        // Matches by session id first, then by target and type. It does nothing if no session
        // matches.
        RecentlySession recently = find(session.id, session.target, session.targetType);
        if (recently != null) {
            recently.newMessageCount = 0;
        }
    }

    public void deleteGroup(String groupId) {
        synchronized (mSessions) {
            // Iterates backwards so that removing an entry does not shift entries still to be
            // checked.
            for (int i = mSessions.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(mSessions.get(i).target, groupId)) {
                    mSessions.remove(i);
                }
            }
        }
        FlyBoxApplication.getFlyBoxApp().notify(new RecentlySession());
    }

    /**
     * Puts the message's session at the top with the message as its last content.
     *
     * @param own true for a message this user sent (targets msg.to), false for one received
     */
    public RecentlySession newRecentlySessions(MessageReceive msg, boolean own) {
        // An own message targets msg.to; a received one takes its target from Session.from(msg).
        // Both use msg.fromType as the type.
        String target = own ? msg.to : Session.from(msg).target;
        synchronized (mSessions) {
            // A null id makes find match on target and type only.
            RecentlySession session = find(null, target, msg.fromType);
            if (session == null) {
                session = new RecentlySession();
                session.target = target;
                session.targetType = msg.fromType;
            } else {
                mSessions.remove(session);
            }
            session.lastContent = msg.content;
            // A message without a time is stamped with the current time.
            session.time = msg.time == null ? new Date() : msg.time;
            mSessions.add(0, session);
            return session;
        }
    }

    /**
     * Two passes: a session-id match anywhere wins over a target match. A null sessionId skips the
     * first pass.
     */
    private RecentlySession find(String sessionId, String target, int targetType) {
        synchronized (mSessions) {
            for (RecentlySession session : mSessions) {
                if (sessionId != null && TextUtils.equals(sessionId, session.sessionId)) {
                    return session;
                }
            }
            for (RecentlySession session : mSessions) {
                if (TextUtils.equals(target, session.target) && targetType == session.targetType) {
                    return session;
                }
            }
        }
        return null;
    }

    public MessageResponse sendImg(Session session, String path, MessageReceive msg) throws Exception {
        return sendFile(session, path, msg, MessageSendFile.FileType.Img);
    }

    public MessageResponse sendFile(Session session, String path, MessageReceive msg) throws Exception {
        return sendFile(session, path, msg, MessageSendFile.FileType.File);
    }

    /**
     * Registers the file on the file server, sends the chat message that points at it, then
     * uploads it as an upload task whose id is the message id.
     */
    private MessageResponse sendFile(Session session, String path, MessageReceive msg,
                                     MessageSendFile.FileType type) throws Exception {
        File file = new File(path);
        UploadInfo info = new UploadInfo();
        info.name = file.getName();
        info.size = file.length();
        // Describes the file by name, size and MD5 of its contents. The check returns the
        // server-side file id and how much is already uploaded.
        info.code = AfMD5.getMD5(file);
        info.len = info.size;
        UploadCheck check = UploaderApi.check(info);
        SendFile sendFile = FileSendApi.send(session.targetType, session.target, check.spaceFileId);

        MessageSendFile content = new MessageSendFile();
        content.sendId = sendFile.sendId;
        content.type = type.value;
        content.file = new MessageSendFile.File();
        content.file.id = sendFile.file.id;
        content.file.name = sendFile.file.name;
        content.file.size = sendFile.file.size;
        // An uploaded value of -1 is recorded as the full size; for example, size 5000 gives 5000.
        // Any other value is kept as is.
        content.uploaded = check.uploaded == -1 ? info.size : check.uploaded;
        JsonObject json = new Gson().toJsonTree(content).getAsJsonObject();
        json.addProperty("cmd", "SendFile");
        // The message text is ⊙ followed by the JSON, which carries cmd "SendFile".
        String text = "⊙" + json;
        // Friend targets go through sendFriendMsg; every other target type goes through
        // sendGroupMsg.
        MessageResponse response = session.targetType == TargetTypes.friend
                ? MessageApi.sendFriendMsg(session.target, session.targetType, session.id, text)
                : MessageApi.sendGroupMsg(session.target, session.targetType, session.id, text);

        // The upload task is added only after the message exists, and it is keyed by the returned
        // message id.
        UploadTask task = FlyBoxService.getUploadManager().addTask(response.id, "", path, info.name, false);
        // Stores the task id and size in msg's fields so the chat screen can track this send.
        setField(msg, "taskId", task.taskID);
        setField(msg, "length", task.fileSize);
        return response;
    }

    /**
     * The chat screen keeps a message's send state in fields of its own private class.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        // Searches up the class chain for the first class that declares the field. If none
        // declares it, the method returns without setting anything.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    public void setSendFileListener(UploadViewerListener listener) {
        FlyBoxService.getUploadManager().setUploadListener(listener);
    }

    public void setSendFileListener(UploadTask task, UploadViewerListener listener) {
        FlyBoxService.getUploadManager().setTaskListener(task, listener);
    }

    private class Client extends WebSocketClient {

        Client(URI uri) {
            super(uri);
            // A timeout of 0 turns off the library's lost-connection ping check, so only a real
            // close triggers reconnect.
            setConnectionLostTimeout(0);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            WebSocketManager.this.onOpen();
        }

        @Override
        public void onMessage(String message) {
            onFrame(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Fails the pending requests first, then schedules a reconnect for this client.
            WebSocketManager.this.onClose();
            WebSocketManager.this.reconnect(this);
        }

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A one-shot handoff between the socket thread, which calls complete or fail, and the thread
     * blocked in send(), which calls await.
     */
    private static class Waiting {
        private String mBody;
        private Exception mError;

        synchronized void complete(String body) {
            mBody = body;
            notifyAll();
        }

        synchronized void fail(Exception error) {
            mError = error;
            notifyAll();
        }

        /**
         * The deadline is fixed at entry, so wake-ups without a result only shorten the remaining
         * wait. An empty body still counts as an answer. If both a body and an error are set, the
         * error is thrown.
         */
        synchronized String await(long timeout) throws Exception {
            long end = System.currentTimeMillis() + timeout;
            while (mBody == null && mError == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException("no reply within " + timeout + " ms");
                }
                wait(left);
            }
            if (mError != null) {
                throw mError;
            }
            return mBody;
        }
    }

    /**
     * A reply: the same {success, msg, data} envelope as the HTTP API, read the same way.
     */
    public static class WebSocketResponse {
        private final Response mResponse;

        /**
         * Parses the reply with the HTTP requester's configuration.
         */
        WebSocketResponse(String body) {
            mResponse = new Response(body, AbstractRequester.getConfig());
        }

        public <T> T to(Class<T> clazz) throws Exception {
            return mResponse.to(clazz);
        }

        public <T> List<T> toList(Class<T> clazz) throws Exception {
            return mResponse.toList(clazz);
        }

        /**
         * Returns this, so a call can be chained, for example send(...).parser().
         */
        public WebSocketResponse parser() throws Exception {
            mResponse.parser();
            return this;
        }
    }
}

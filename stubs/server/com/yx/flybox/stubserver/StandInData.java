/*
 * Stand-in for the app's servers: the in-memory state (users, contacts, groups, spaces, files,
 * sessions, messages) behind StandInServer and StandInSocket, seeded from stubserver-seed.json.
 */
package com.yx.flybox.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** All state of the stand-in; every method is called with the instance's monitor held. */
class StandInData {

    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").disableHtmlEscaping().create();
    static final String TAG_JSON = "\u2299";

    // ---- seed shape (stubserver-seed.json) ----
    static class User {
        String id, login, pwd, name, sex, tel, groupId;
        transient byte[] avatar;
    }

    static class FriendGroup {
        String id, owner, name;
        List<String> friends = new ArrayList<>();
    }

    static class Group {
        String id, owner, name, desc;
        List<String> members = new ArrayList<>();
        transient byte[] avatar;
        transient int avatarVersion;
    }

    static class App {
        String newest, desc, downUr;
    }

    static class Seed {
        String version, flyBoxVersion;
        Map<String, String> server;
        long spaceSize, orgSpaceSize;
        boolean closeUserSpace, closeOrgSpace;
        String closeUserSpaceMsg, closeOrgSpaceMsg;
        List<User> users;
        List<FriendGroup> friendGroups;
        List<Group> groups;
        List<Map<String, String>> orgs;
        App app;
    }

    // ---- runtime records ----
    static class FileRec {
        String id, space, parent = "", name, owner, md5;
        boolean folder;
        Date time = new Date();
        long size;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        long uploaded() {
            return folder ? 0 : data.size();
        }

        boolean complete() {
            return !folder && data.size() == size;
        }
    }

    static class SendRec {
        String id, fileId, from;
    }

    static class Msg {
        String id, from, to, content;
        int fromType;
        Date time = new Date();
    }

    static class Sess {
        String id, key, target; // target: the group / friend-group id, or null for a user pair
        int type;               // 1 user pair, 2 friend group, 4 discussion group
        List<String> pair;      // the two users of a type-1 session
        List<Msg> msgs = new ArrayList<>();
    }

    final Seed seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, FriendGroup> friendGroups = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, FileRec> files = new LinkedHashMap<>();
    final Map<String, SendRec> sends = new HashMap<>();
    final Map<String, Sess> sessions = new LinkedHashMap<>();
    final Map<String, Sess> sessionsByKey = new HashMap<>();
    /** userId -> sessionId -> unread count */
    final Map<String, Map<String, Integer>> unread = new HashMap<>();
    /** token -> userId */
    final Map<String, String> tokens = new HashMap<>();
    private long counter = System.currentTimeMillis() % 100000 * 1000;

    StandInData(Seed seed) {
        this.seed = seed;
        for (User u : seed.users) users.put(u.id, u);
        for (FriendGroup g : seed.friendGroups) friendGroups.put(g.id, g);
        for (Group g : seed.groups) groups.put(g.id, g);
    }

    /** Reads the seed from -Dstubserver.seed, the classpath, or stubs/server/ under the working folder. */
    static Seed loadSeed() throws Exception {
        String path = System.getProperty("stubserver.seed");
        InputStream in = path != null ? new FileInputStream(path) : StandInData.class.getResourceAsStream("/stubserver-seed.json");
        if (in == null) in = new FileInputStream(new File("stubs/server/stubserver-seed.json"));
        try {
            return GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } finally {
            in.close();
        }
    }

    String newId(String prefix) {
        return prefix + (++counter);
    }

    String newToken() {
        return UUID.randomUUID().toString();
    }

    User login(String login, String pwd) {
        for (User u : users.values()) {
            if (u.login.equals(login) && u.pwd.equals(pwd)) return u;
        }
        return null;
    }

    // ---- contacts ----
    List<FriendGroup> friendGroupsOf(String userId) {
        List<FriendGroup> list = new ArrayList<>();
        for (FriendGroup g : friendGroups.values()) if (g.owner.equals(userId)) list.add(g);
        return list;
    }

    /** The friend group of owner that holds friendId, or null. */
    String friendGroupOf(String owner, String friendId) {
        for (FriendGroup g : friendGroupsOf(owner)) if (g.friends.contains(friendId)) return g.id;
        return null;
    }

    List<Group> groupsOf(String userId, boolean member) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(userId) == member) list.add(g);
        return list;
    }

    String userName(String id) {
        User u = users.get(id);
        return u == null ? id : u.name;
    }

    // ---- spaces and files ----
    static String spaceOf(String userId, boolean org) {
        return org ? "org" : "u:" + userId;
    }

    List<FileRec> children(String space, String parent) {
        List<FileRec> list = new ArrayList<>();
        for (FileRec f : files.values()) if (f.space.equals(space) && f.parent.equals(parent)) list.add(f);
        return list;
    }

    long used(String space) {
        long used = 0;
        for (FileRec f : files.values()) if (f.space.equals(space)) used += f.uploaded();
        return used;
    }

    void deleteTree(FileRec f) {
        for (FileRec c : children(f.space, f.id)) deleteTree(c);
        files.remove(f.id);
    }

    boolean isInside(FileRec f, String folderId) {
        for (String p = folderId; p != null && !p.isEmpty(); ) {
            if (p.equals(f.id)) return true;
            FileRec r = files.get(p);
            p = r == null ? null : r.parent;
        }
        return false;
    }

    FileRec completeByMd5(String md5, long size) {
        for (FileRec f : files.values()) {
            if (f.complete() && f.size == size && md5 != null && md5.equalsIgnoreCase(f.md5)) return f;
        }
        return null;
    }

    // ---- sessions and messages ----
    Sess session(String userId, int type, String target) {
        String key;
        List<String> pair = null;
        if (type == 1) {
            pair = new ArrayList<>();
            pair.add(userId.compareTo(target) < 0 ? userId : target);
            pair.add(userId.compareTo(target) < 0 ? target : userId);
            key = "1:" + pair.get(0) + ":" + pair.get(1);
        } else {
            key = type + ":" + target;
        }
        Sess s = sessionsByKey.get(key);
        if (s == null) {
            s = new Sess();
            s.id = newId("s");
            s.key = key;
            s.type = type;
            s.pair = pair;
            s.target = type == 1 ? null : target;
            sessionsByKey.put(key, s);
            sessions.put(s.id, s);
        }
        return s;
    }

    /** The session's peer as seen by userId: the other user, or the group. */
    String targetFor(Sess s, String userId) {
        if (s.type != 1) return s.target;
        return s.pair.get(0).equals(userId) ? s.pair.get(1) : s.pair.get(0);
    }

    String titleFor(Sess s, String userId) {
        String target = targetFor(s, userId);
        if (s.type == 1) return userName(target);
        if (s.type == 4) {
            Group g = groups.get(target);
            return g == null ? "" : g.name;
        }
        FriendGroup fg = friendGroups.get(target);
        return fg == null ? "" : fg.name;
    }

    List<String> members(Sess s) {
        if (s.type == 1) return s.pair;
        List<String> list = new ArrayList<>();
        if (s.type == 4) {
            Group g = groups.get(s.target);
            if (g != null) list.addAll(g.members);
        } else {
            FriendGroup fg = friendGroups.get(s.target);
            if (fg != null) {
                list.add(fg.owner);
                list.addAll(fg.friends);
            }
        }
        return list;
    }

    Msg addMessage(Sess s, String from, String content) {
        Msg m = new Msg();
        m.id = newId("m");
        m.from = from;
        m.fromType = s.type;
        m.to = s.type == 1 ? targetFor(s, from) : s.target;
        m.content = normalise(content, from);
        s.msgs.add(m);
        return m;
    }

    Map<String, Integer> unreadOf(String userId) {
        Map<String, Integer> map = unread.get(userId);
        if (map == null) unread.put(userId, map = new HashMap<>());
        return map;
    }

    /**
     * A file message ("⊙{…}" with sendId or file.id) is completed here: cmd SendFile, sendId and
     * the stored file's id, name and size.
     */
    String normalise(String content, String from) {
        JsonObject o = fileMessage(content);
        if (o == null) return content;
        SendRec send = o.has("sendId") ? sends.get(o.get("sendId").getAsString()) : null;
        JsonObject file = o.has("file") && o.get("file").isJsonObject() ? o.getAsJsonObject("file") : new JsonObject();
        if (send == null && file.has("id")) send = newSend(file.get("id").getAsString(), from);
        if (send == null) return content;
        FileRec f = files.get(send.fileId);
        o.addProperty("cmd", "SendFile");
        o.addProperty("sendId", send.id);
        if (!o.has("type")) o.addProperty("type", "File");
        file.addProperty("id", f.id);
        file.addProperty("name", f.name);
        file.addProperty("size", f.size);
        o.add("file", file);
        return TAG_JSON + o;
    }

    /** The content as delivered: a file message carries the stored file's current upload count. */
    String deliver(String content) {
        JsonObject o = fileMessage(content);
        if (o == null || !o.has("sendId")) return content;
        SendRec send = sends.get(o.get("sendId").getAsString());
        FileRec f = send == null ? null : files.get(send.fileId);
        o.addProperty("uploaded", f == null ? 0 : f.uploaded());
        return TAG_JSON + o;
    }

    private static JsonObject fileMessage(String content) {
        if (content == null || !content.startsWith(TAG_JSON)) return null;
        try {
            JsonElement e = JsonParser.parseString(content.substring(1));
            if (!e.isJsonObject()) return null;
            JsonObject o = e.getAsJsonObject();
            String cmd = o.has("cmd") ? o.get("cmd").getAsString() : null;
            return (cmd == null || cmd.equals("SendFile")) && (o.has("sendId") || o.has("file")) ? o : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    SendRec newSend(String fileId, String from) {
        if (!files.containsKey(fileId) || files.get(fileId).folder) return null;
        SendRec s = new SendRec();
        s.id = newId("send");
        s.fileId = fileId;
        s.from = from;
        sends.put(s.id, s);
        return s;
    }

    /** Messages (with their sessions) whose file message points at the given stored file. */
    List<Object[]> messagesOfFile(String fileId) {
        List<Object[]> list = new ArrayList<>();
        for (Sess s : sessions.values()) {
            for (Msg m : s.msgs) {
                JsonObject o = fileMessage(m.content);
                SendRec send = o == null || !o.has("sendId") ? null : sends.get(o.get("sendId").getAsString());
                if (send != null && send.fileId.equals(fileId)) list.add(new Object[]{s, m});
            }
        }
        return list;
    }

    // ---- small helpers ----
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String envelope(boolean success, String msg, Object data) {
        return GSON.toJson(map("success", success, "msg", msg == null ? "" : msg, "data", data));
    }
}

/*
 * Stand-in for the servers the app talks to (the IM server, the file server and the vendor's
 * directory/update service): a small working replacement written from the app's callers.
 * HTTP on 127.0.0.1:PORT, the socket (StandInSocket) on PORT+1; state lives in StandInData.
 * Run: java -cp <classes>:<gson>:<Java-WebSocket>:<slf4j-api> com.yx.flybox.stubserver.StandInServer [PORT]
 * (or -Dstubserver.port=PORT; default 8090).
 */
package com.yx.flybox.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.yx.flybox.stubserver.StandInData.FileRec;
import com.yx.flybox.stubserver.StandInData.FriendGroup;
import com.yx.flybox.stubserver.StandInData.Group;
import com.yx.flybox.stubserver.StandInData.Msg;
import com.yx.flybox.stubserver.StandInData.SendRec;
import com.yx.flybox.stubserver.StandInData.Sess;
import com.yx.flybox.stubserver.StandInData.User;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static com.yx.flybox.stubserver.StandInData.envelope;
import static com.yx.flybox.stubserver.StandInData.map;

public class StandInServer implements HttpHandler {

    public static final String HOST = "127.0.0.1";

    final int port;
    final StandInData data;
    private HttpServer http;
    private ExecutorService executor;
    StandInSocket socket;

    private StandInServer(int port, StandInData data) {
        this.port = port;
        this.data = data;
    }

    /** Starts the HTTP server on port and the socket on port+1 with fresh state from the seed. */
    public static StandInServer start(int port) throws Exception {
        StandInServer s = new StandInServer(port, new StandInData(StandInData.loadSeed()));
        s.http = HttpServer.create(new InetSocketAddress(HOST, port), 50);
        s.http.createContext("/", s);
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.start();
        try {
            s.socket = StandInSocket.open(s, port + 1);
        } catch (Exception e) {
            s.http.stop(0);
            s.executor.shutdownNow();
            throw e;
        }
        return s;
    }

    public void stop() {
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return port;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8090"));
        start(port);
        System.out.println("Stand-in server: http://" + HOST + ":" + port + "/  socket ws://" + HOST + ":" + (port + 1) + "/");
    }

    // ---- HTTP ----

    /** One HTTP reply: status, content type and bytes. */
    static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        String range; // Content-Range for 206

        static Reply json(String json) {
            Reply r = new Reply();
            r.body = json.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply status(int status, String text) {
            Reply r = json(text);
            r.status = status;
            r.type = "text/plain; charset=utf-8";
            return r;
        }
    }

    /** A request turned down with the envelope {"success":false,"msg":…}. */
    static class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // For absolute-form request lines (proxy use) getPath() is still just the path.
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            synchronized (data) {
                reply = route(ex, path, q, body);
            }
        } catch (Refused e) {
            reply = Reply.json(envelope(false, e.getMessage(), null));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        send(ex, reply);
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.endsWith("/android.ashx") || path.endsWith("/android-r.ashx")) {
            return api(ex, q, body);
        }
        switch (path) {
            case "/im-api/do/userlogo.ashx": {
                User u = data.users.get(q.get("u-id"));
                return u == null ? null : image(u.avatar != null ? u.avatar : defaultAvatar(u.id));
            }
            case "/im-api/do/grouplogo.ashx": {
                Group g = data.groups.get(q.get("g-id"));
                return g == null ? null : image(g.avatar != null ? g.avatar : defaultAvatar(g.id));
            }
            case "/im-api/do/thumb.ashx":
                return fileBytes(ex, data.files.get(q.get("file")));
            case "/fly.box/d.ashx": {
                String code = String.valueOf(q.get("code"));
                SendRec send = data.sends.get(code.startsWith("send_") ? code.substring(5) : code);
                return send == null || !send.fileId.equals(q.get("id")) ? null : fileBytes(ex, data.files.get(send.fileId));
            }
            case "/fly.box/download.ashx":
                return fileBytes(ex, data.files.get(q.get("id")));
            case "/customer/get":
                return vendorOrgs(q.get("lnglat"));
            case "/customer/appupdate":
                return vendorUpdate(query(new String(body, StandardCharsets.UTF_8)));
            default:
                return null;
        }
    }

    /** `$c`/`$m` calls of im-api/android.ashx, api/android.ashx and api/android-r.ashx. */
    private Reply api(HttpExchange ex, Map<String, String> q, byte[] raw) throws Exception {
        String call = (q.get("$c") + "/" + q.get("$m")).toLowerCase(Locale.ROOT);
        String text = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> b = query(text);
        boolean org = "1".equals(q.get("$with-org")) || "true".equals(q.get("isOrg"));
        if (call.equals("sys/config$open")) {
            return ok(map("Version", data.seed.version, "FlyBoxVersion", data.seed.flyBoxVersion,
                    "WebServers", Collections.singletonList("ws://" + HOST + ":" + (port + 1) + "/"),
                    "Servers", Collections.singletonList(map("IP", HOST, "Port", String.valueOf(port + 1))),
                    "Other", map("FlyBoxUrl", HOST + ":" + port)));
        }
        if (call.equals("server/info")) return ok(data.seed.server);
        User me = caller(ex, q);
        if (me == null) throw new Refused("请先登录");
        String space = StandInData.spaceOf(me.id, org);
        switch (call) {
            case "friendgroup/mygroups": {
                List<Object> list = new ArrayList<>();
                for (FriendGroup g : data.friendGroupsOf(me.id)) list.add(friendGroupJson(g));
                return ok(list);
            }
            case "friend/myfriends": {
                FriendGroup g = data.friendGroups.get(b.get("groupId"));
                if (g == null || !g.owner.equals(me.id)) throw new Refused("分组不存在");
                List<Object> list = new ArrayList<>();
                for (String id : g.friends) list.add(friendJson(me.id, data.users.get(id), g.id));
                return ok(list);
            }
            case "contact/allfriendgroupandfriend": {
                List<Object> groups = new ArrayList<>(), friends = new ArrayList<>();
                for (FriendGroup g : data.friendGroupsOf(me.id)) {
                    groups.add(friendGroupJson(g));
                    for (String id : g.friends) friends.add(friendJson(me.id, data.users.get(id), g.id));
                }
                return ok(map("friendGroups", groups, "friends", friends));
            }
            case "group/mygroups":
            case "group/query": {
                List<Object> list = new ArrayList<>();
                for (Group g : data.groupsOf(me.id, call.equals("group/mygroups"))) list.add(groupJson(g));
                return ok(list);
            }
            case "group/info":
                return ok(groupJson(group(b.get("id"), me, false)));
            case "group/create": {
                String name = b.get("name");
                if (name == null || name.trim().isEmpty()) throw new Refused("名称不能为空");
                Group g = new Group();
                g.id = data.newId("g");
                g.owner = me.id;
                g.name = name.trim();
                g.desc = "";
                g.members.add(me.id);
                data.groups.put(g.id, g);
                return ok(map("Id", g.id, "Desc", g.desc, "Name", g.name));
            }
            case "group/members": {
                List<Object> list = new ArrayList<>();
                for (String id : group(b.get("id"), me, false).members) {
                    User u = data.users.get(id);
                    list.add(map("id", u.id, "name", u.name, "sex", u.sex, "memberCount", 0, "tel", u.tel));
                }
                return ok(list);
            }
            case "group/saveinfo": {
                Map<String, String> f = query(text); // built from an object: URL-encoded
                Group g = group(f.get("id"), me, false);
                if (f.get("name") != null && !f.get("name").trim().isEmpty()) g.name = f.get("name").trim();
                if (f.get("desc") != null) g.desc = f.get("desc");
                return ok(null);
            }
            case "group/delete":
                data.groups.remove(group(b.get("id"), me, true).id);
                return ok(null);
            case "group/uploadicon": {
                Group g = group(q.get("id"), me, false);
                g.avatar = upload(ex, raw);
                g.avatarVersion++;
                String url = "im-api/do/grouplogo.ashx?g-id=" + g.id + "&v=" + g.avatarVersion;
                return Reply.json(StandInData.GSON.toJson(map("success", true, "msg", "", "url", url, "data", map("url", url))));
            }
            case "user/uploadicon": {
                me.avatar = upload(ex, raw);
                String url = "im-api/do/userlogo.ashx?u-id=" + me.id + "&v=" + System.currentTimeMillis();
                return Reply.json(StandInData.GSON.toJson(map("success", true, "msg", "", "url", url, "data", map("url", url))));
            }
            case "user/saveaccount": {
                Map<String, String> f = query(text); // built from an object: URL-encoded
                if (f.get("Id") != null && !me.id.equals(f.get("Id"))) throw new Refused("只能修改自己的资料");
                if (f.get("NickName") == null || f.get("NickName").trim().isEmpty()) throw new Refused("昵称不能为空");
                me.name = f.get("NickName").trim();
                return ok(null);
            }
            case "user/resetpassword": {
                Map<String, String> f = query(text); // built from an object: URL-encoded
                if (f.isEmpty()) f = q;
                if (!me.pwd.equals(f.get("Pwd"))) throw new Refused("原密码错误");
                String pwd = f.get("NewPwd");
                if (pwd == null || pwd.isEmpty() || !pwd.equals(f.get("RePwd"))) throw new Refused("两次输入的新密码不一致");
                me.pwd = pwd;
                return ok(null);
            }
            case "space/getmyspaceandorgspace":
                return ok(map("mySpace", spaceJson(StandInData.spaceOf(me.id, false)), "orgSpace", spaceJson("org"),
                        "closeUserSpace", data.seed.closeUserSpace, "closeOrgSpace", data.seed.closeOrgSpace,
                        "closeUserSpaceMsg", data.seed.closeUserSpaceMsg, "closeOrgSpaceMsg", data.seed.closeOrgSpaceMsg));
            case "space/getcurrentspace":
                return ok(spaceJson(space));
            case "spacefile/pagedata":
                return pageData(space, folder(b.get("parentId"), space), b, q);
            case "spacefile/getdownloadurl": {
                FileRec f = file(b.get("id"), space);
                if (f.folder) throw new Refused("文件夹暂不支持下载");
                if (!f.complete()) throw new Refused("文件未上传完成");
                return ok(map("url", "/fly.box/download.ashx?id=" + f.id, "sum", f.md5, "size", f.size));
            }
            case "spacefile/delete":
                for (String id : ids(b)) data.deleteTree(file(id, space));
                return ok(null);
            case "spacefile/rename": {
                String name = b.get("name");
                if (name == null || name.trim().isEmpty()) throw new Refused("名称不能为空");
                for (String id : ids(b)) {
                    FileRec f = file(id, space);
                    f.name = name.trim();
                    f.time = new Date();
                }
                return ok(null);
            }
            case "spacefile/move": {
                String to = folder(b.get("toDir"), space);
                for (String id : ids(b)) {
                    FileRec f = file(id, space);
                    if (data.isInside(f, to)) throw new Refused("不能移动到自身或其子文件夹");
                    f.parent = to;
                }
                return ok(null);
            }
            case "folder/create": {
                String parent = folder(b.get("parentId"), space), name = b.get("name");
                if (name == null || name.trim().isEmpty()) throw new Refused("名称不能为空");
                for (FileRec c : data.children(space, parent)) {
                    if (c.folder && c.name.equals(name.trim())) throw new Refused("文件夹已存在");
                }
                FileRec f = newFile(space, parent, name.trim(), me);
                f.folder = true;
                return ok(fileJson(f));
            }
            case "filesend/send": {
                String id = b.containsKey("id") ? b.get("id") : q.get("id");
                FileRec f = data.files.get(id);
                if (f == null || f.folder || !(f.space.equals(space) || f.space.equals("org") || f.owner.equals(me.id))) {
                    throw new Refused("文件不存在");
                }
                SendRec s = data.newSend(f.id, me.id);
                return ok(map("sendId", s.id, "file", map("id", f.id, "name", f.name, "size", f.size)));
            }
            case "app_uploader/check":
                return uploadCheck(me, space, q);
            case "app_uploader/upload":
                return uploadChunk(q, raw);
            default:
                return null;
        }
    }

    // ---- identity ----

    /** The logged-in user of a request: by the token header, else by the socket client id ($c-id). */
    private User caller(HttpExchange ex, Map<String, String> q) {
        String token = ex.getRequestHeaders().getFirst("token");
        String id = token == null ? null : data.tokens.get(token);
        if (id == null && q.get("$c-id") != null) id = socket.userOfClient(q.get("$c-id"));
        return id == null ? null : data.users.get(id);
    }

    // ---- contacts and groups ----

    private Object friendGroupJson(FriendGroup g) {
        return map("id", g.id, "name", g.name, "memberCount", String.valueOf(g.friends.size()));
    }

    /** A friend as seen by me; groupId is the friend group it is listed under (null: the first holding it). */
    Map<String, Object> friendJson(String me, User u, String groupId) {
        Sess s = data.sessionsByKey.get("1:" + (me.compareTo(u.id) < 0 ? me + ":" + u.id : u.id + ":" + me));
        return map("id", u.id, "name", u.name, "ico", "", "sessionId", s == null ? "" : s.id, "sex", u.sex,
                "tel", u.tel, "state", socket.isOnline(u.id) ? "1" : "0", "groupId", groupId != null ? groupId : data.friendGroupOf(me, u.id));
    }

    private Object groupJson(Group g) {
        return map("id", g.id, "name", g.name, "desc", g.desc, "memberCount", g.members.size(),
                "ico", g.avatar == null ? "" : "http://" + HOST + ":" + port + "/im-api/do/grouplogo.ashx?g-id=" + g.id + "&v=" + g.avatarVersion);
    }

    private Group group(String id, User me, boolean owner) {
        Group g = data.groups.get(id);
        if (g == null) throw new Refused("讨论组不存在");
        if (!g.members.contains(me.id) || (owner && !g.owner.equals(me.id))) throw new Refused("没有权限");
        return g;
    }

    // ---- spaces and files ----

    private Object spaceJson(String space) {
        boolean org = space.equals("org");
        return map("id", space, "size", org ? data.seed.orgSpaceSize : data.seed.spaceSize, "used", data.used(space),
                "rootDir", org ? "files/org" : "files/upload");
    }

    private Reply pageData(String space, String parent, Map<String, String> b, Map<String, String> q) {
        List<FileRec> list = data.children(space, parent);
        Collections.sort(list, new Comparator<FileRec>() {
            @Override
            public int compare(FileRec a, FileRec c) {
                if (a.folder != c.folder) return a.folder ? -1 : 1;
                int t = c.time.compareTo(a.time);
                return t != 0 ? t : a.id.compareTo(c.id);
            }
        });
        int size = intOr(q.get("pageSize"), 20), page = Math.max(1, intOr(b.get("page"), 1));
        List<Object> items = new ArrayList<>();
        for (int i = (page - 1) * size; i < list.size() && i < page * size; i++) items.add(fileJson(list.get(i)));
        return Reply.json(StandInData.GSON.toJson(map("success", true, "msg", "", "data", items, "total", list.size())));
    }

    private Object fileJson(FileRec f) {
        int dot = f.name.lastIndexOf('.');
        String ex = f.folder || dot < 0 ? "" : f.name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return map("id", f.id, "name", f.name, "ex", ex, "time", f.time, "size", f.size, "share", 0,
                "userId", f.owner, "userName", data.userName(f.owner), "cc", 0, "uploaded", f.uploaded(), "fav", 0,
                "type", f.folder ? -1 : fileType(ex));
    }

    static int fileType(String ex) {
        String[][] kinds = {{"1", "jpg jpeg png gif bmp webp"}, {"2", "mp3 wav amr aac m4a ogg wma"},
                {"4", "mp4 avi 3gp mkv mov wmv flv rmvb"}, {"8", "zip rar 7z gz tar"}, {"16", "apk exe"},
                {"32", "doc docx xls xlsx ppt pptx pdf txt wps"}};
        for (String[] k : kinds) if (Arrays.asList(k[1].split(" ")).contains(ex)) return Integer.parseInt(k[0]);
        return 0;
    }

    /** A folder id of the space ("" is the root); anything else is refused. */
    private String folder(String id, String space) {
        if (id == null || id.isEmpty()) return "";
        FileRec f = data.files.get(id);
        if (f == null || !f.folder || !f.space.equals(space)) throw new Refused("文件夹不存在");
        return id;
    }

    private FileRec file(String id, String space) {
        FileRec f = data.files.get(id);
        if (f == null || !f.space.equals(space)) throw new Refused("文件不存在");
        return f;
    }

    private static List<String> ids(Map<String, String> b) {
        return b.get("ids") == null ? Collections.<String>emptyList() : Arrays.asList(b.get("ids").split(","));
    }

    private FileRec newFile(String space, String parent, String name, User me) {
        FileRec f = new FileRec();
        f.id = data.newId("f");
        f.space = space;
        f.parent = parent;
        f.name = name;
        f.owner = me.id;
        data.files.put(f.id, f);
        return f;
    }

    /** App_Uploader/Check: resume a partial file, reuse stored bytes with the same md5, or start one. */
    private Reply uploadCheck(User me, String space, Map<String, String> q) {
        String dir = folder(q.get("dir"), space), name = q.get("name"), md5 = q.get("code");
        long size = q.get("size") == null ? -1 : Long.parseLong(q.get("size"));
        if (name == null || name.isEmpty() || size < 0) throw new Refused("缺少文件名或大小");
        FileRec same = null;
        for (FileRec c : data.children(space, dir)) {
            if (!c.folder && c.name.equals(name) && c.size == size && md5 != null && md5.equalsIgnoreCase(c.md5)) same = c;
        }
        if (same == null) {
            if (data.used(space) + size > (space.equals("org") ? data.seed.orgSpaceSize : data.seed.spaceSize)) {
                throw new Refused("空间不足");
            }
            same = newFile(space, dir, name, me);
            same.size = size;
            same.md5 = md5;
            FileRec stored = data.completeByMd5(md5, size);
            if (stored != null) same.data.write(stored.data.toByteArray(), 0, (int) size);
        }
        return ok(map("spaceFileId", same.id, "uploaded", same.complete() ? -1 : same.uploaded()));
    }

    /** App_Uploader/Upload: stores the chunk at pos and answers the new byte count, bare. */
    private Reply uploadChunk(Map<String, String> q, byte[] chunk) {
        FileRec f = data.files.get(q.get("sFileId"));
        if (f == null || f.folder) throw new Refused("文件不存在");
        long pos = q.get("pos") == null ? -1 : Long.parseLong(q.get("pos"));
        if (pos < 0 || pos > f.uploaded() || pos + chunk.length > f.size) throw new Refused("上传位置无效");
        byte[] kept = f.data.toByteArray();
        f.data.reset();
        f.data.write(kept, 0, (int) pos);
        f.data.write(chunk, 0, chunk.length);
        f.time = new Date();
        if (f.complete()) {
            // Chat messages pointing at this file can now be shown: send them again to the receivers.
            for (Object[] sm : data.messagesOfFile(f.id)) socket.pushMessage((Sess) sm[0], (Msg) sm[1]);
        }
        Reply r = Reply.json(String.valueOf(f.uploaded()));
        r.type = "text/plain; charset=utf-8";
        return r;
    }

    /** Serves a stored, complete file, honouring a single `Range: bytes=a-b`. */
    private Reply fileBytes(HttpExchange ex, FileRec f) {
        if (f == null || !f.complete()) return null;
        byte[] all = f.data.toByteArray();
        Reply r = new Reply();
        r.type = contentType(f.name);
        r.body = all;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ab = range.substring(6).split("-", -1);
            long start, end = all.length - 1;
            if (ab[0].isEmpty()) {
                start = Math.max(0, all.length - Long.parseLong(ab[1]));
            } else {
                start = Long.parseLong(ab[0]);
                if (!ab[1].isEmpty()) end = Math.min(end, Long.parseLong(ab[1]));
            }
            if (start >= all.length || start > end) {
                r = Reply.status(416, "");
                r.range = "bytes */" + all.length;
                return r;
            }
            r.status = 206;
            r.body = Arrays.copyOfRange(all, (int) start, (int) end + 1);
            r.range = "bytes " + start + "-" + end + "/" + all.length;
        }
        return r;
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    // ---- images ----

    private static Reply image(byte[] bytes) {
        Reply r = new Reply();
        r.body = bytes;
        r.type = bytes.length > 3 && (bytes[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
        return r;
    }

    /** A plain coloured square for users and groups without an uploaded avatar. */
    static byte[] defaultAvatar(String id) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The file part of a multipart/form-data body (the whole body when it is not multipart). */
    static byte[] upload(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || at < 0) {
            if (body.length == 0) throw new Refused("没有上传文件");
            return body;
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int from = text.indexOf("--" + boundary);
        while (from >= 0) {
            int headEnd = text.indexOf("\r\n\r\n", from);
            int next = text.indexOf(new String(delim, StandardCharsets.ISO_8859_1), headEnd + 4);
            if (headEnd < 0 || next < 0) break;
            if (text.substring(from, headEnd).contains("filename=")) return Arrays.copyOfRange(body, headEnd + 4, next);
            from = next + 2;
        }
        throw new Refused("没有上传文件");
    }

    // ---- the vendor's directory and update service ----

    /** customer/get?lnglat=lng,lat: the organisations, nearest first. */
    private Reply vendorOrgs(String lnglat) {
        final double[] here = lngLat(lnglat);
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> o : data.seed.orgs) {
            Map<String, String> c = new LinkedHashMap<>(o);
            for (Map.Entry<String, String> e : c.entrySet()) e.setValue(e.getValue().replace("{PORT}", String.valueOf(port)));
            list.add(c);
        }
        Collections.sort(list, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> a, Map<String, String> b) {
                return Double.compare(distance(here, lngLat(a.get("address_lnglat"))), distance(here, lngLat(b.get("address_lnglat"))));
            }
        });
        return ok(list);
    }

    private static double[] lngLat(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return new double[]{0, 0};
        }
    }

    /** Great-circle distance in radians. */
    private static double distance(double[] a, double[] b) {
        double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]), dl = Math.toRadians(b[0] - a[0]);
        double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dl);
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /** Customer/AppUpdate: compares app_version with the newest version in the seed. */
    private Reply vendorUpdate(Map<String, String> f) {
        String current = String.valueOf(f.get("app_version"));
        StandInData.App app = data.seed.app;
        boolean newer = compareVersions(app.newest, current) > 0;
        return ok(map("downUr", newer ? app.downUr : "", "msg", newer ? "发现新版本" : "已是最新版本",
                "appNewVersion", newer ? app.newest : current, "needConfirm", newer ? "1" : "0",
                "appNewVersionDesc", newer ? app.desc : ""));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? intOr(x[i], 0) : 0, r = i < y.length ? intOr(y[i], 0) : 0;
            if (p != r) return p > r ? 1 : -1;
        }
        return 0;
    }

    // ---- plumbing ----

    static Reply ok(Object data) {
        return Reply.json(envelope(true, "", data));
    }

    static int intOr(String s, int or) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return or;
        }
    }

    /** A URL-encoded query, form body or socket frame. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        if (r == null) r = Reply.status(404, "not found");
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (r.range != null) ex.getResponseHeaders().set("Content-Range", r.range);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(r.body.length));
        ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(r.body);
            out.close();
        }
        ex.close();
    }
}

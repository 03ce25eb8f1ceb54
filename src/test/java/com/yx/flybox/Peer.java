/*
 * A WebSocket client that acts as a second chat user against the StandInServer, for tests to
 * drive. The constructor connects to the socket one port above the server's HTTP port and logs in
 * with request code 10, keeping the returned Token; everything else depends on that token.
 * Requests go out tagged, and request polls the frames that onMessage collects in seen until one
 * starts with the same tag. HTTP calls go to the server's own port with the token as a header, and
 * sendFile chains them into an upload followed by a chat message.
 */
package com.yx.flybox;

import com.yx.flybox.stubserver.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Another user of the server, on his own socket, speaking the wire form. */
public class Peer extends WebSocketClient {
    /**
     * Every frame received, in arrival order and never removed; onMessage appends from the socket
     * thread while request and has iterate on the test thread, which a copy-on-write list allows
     * without a ConcurrentModificationException.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    private final String http;
    private String token;
    /**
     * Raised once per request, so each tag is new and an earlier reply cannot answer a later
     * request.
     */
    private int seed;

    public Peer(StandInServer server, String user, String password) throws Exception {
        super(new URI("ws://" + StandInServer.HOST + ":" + (server.getPort() + 1) + "/"));
        http = "http://" + StandInServer.HOST + ":" + server.getPort() + "/";
        // Fails the test if the socket is not open within 5 seconds.
        assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        // The '$' closes the parameter part; login sends no body after it.
        String login = request("10", "userName=" + user + "&pwd=" + password + "&isRe=0$");
        // Kept for the token header on every later post.
        token = data(login).get("Token").getAsString();
    }

    /**
     * Uploads the file (check, upload, FileSend/Send) and sends it in a chat message; with
     * uploadLast the message goes out first and the bytes follow, as the app sends.
     */
    public void sendFile(String to, String name, byte[] bytes, String type, boolean uploadLast) throws Exception {
        // MD5 as 32 lowercase hex digits: signum 1 keeps a leading high bit from making the number
        // negative, and %032x puts back leading zero digits that BigInteger drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // Check sends an empty body and returns the spaceFileId that both Upload and Send refer
        // to.
        String fileId = data(post("api/android-r.ashx?$c=App_Uploader&$m=Check&dir=&name=" + name
                + "&size=" + bytes.length + "&code=" + md5, new byte[0])).get("spaceFileId").getAsString();
        // The whole file goes as one chunk starting at position 0.
        String upload = "api/android-r.ashx?$c=App_Uploader&$m=Upload&sFileId=" + fileId + "&pos=0&len=" + bytes.length;
        if (!uploadLast) {
            post(upload, bytes);
        }
        // targetType 1 addresses a user; the returned sendId names this transfer in the chat
        // message.
        String sendId = data(post("api/android.ashx?$c=FileSend&$m=Send",
                ("targetType=1&target=" + to + "&id=" + fileId).getBytes("UTF-8"))).get("sendId").getAsString();
        // The message text is the ⊙ marker followed by a SendFile command holding the type and the
        // sendId.
        say(to, "⊙{\"cmd\":\"SendFile\",\"type\":\"" + type + "\",\"sendId\":\"" + sendId + "\"}");
        if (uploadLast) {
            post(upload, bytes);
        }
    }

    private String post(String path, byte[] body) throws Exception {
        // NO_PROXY keeps the call off any http.proxyPort setting that a test has changed.
        HttpURLConnection conn = (HttpURLConnection) new URL(http + path).openConnection(Proxy.NO_PROXY);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("token", token);
        conn.setDoOutput(true);
        conn.getOutputStream().write(body);
        // getInputStream throws on an error status, so a failed post fails the test instead of
        // returning a body.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static JsonObject data(String envelope) {
        // A reply is a tag, '$', then JSON, as in "10-1$" followed by the object; indexOf finds
        // the first '$', and with none it returns -1, so the whole string is parsed.
        JsonObject json = JsonParser.parseString(envelope.substring(envelope.indexOf('$') + 1)).getAsJsonObject();
        // The envelope becomes the failure message when success is false; otherwise only the data
        // object is returned.
        assertTrue(envelope, json.get("success").getAsBoolean());
        return json.getAsJsonObject("data");
    }

    /** True once a frame came that holds all the parts (quotes inside the content unescaped). */
    public boolean has(String... parts) {
        for (String frame : seen) {
            int found = 0;
            for (String part : parts) {
                // Quotes inside the content arrive escaped as \", so unescaping lets callers write
                // parts with plain quotes; each part counts at most once per frame.
                found += frame.replace("\\\"", "\"").contains(part) ? 1 : 0;
            }
            if (found == parts.length) {
                return true;
            }
        }
        return false;
    }

    String request(String code, String params) throws Exception {
        // The closing '$' keeps tags apart under startsWith: "10-11$" does not start with "10-1$",
        // because the character after "10-1" is '1' rather than '$'.
        final String tag = code + "-" + (++seed) + "$";
        send(tag + params);
        // Rescans every frame each 20 ms for up to 5 seconds, then fails with the tag.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String frame : seen) {
                if (frame.startsWith(tag)) {
                    return frame;
                }
            }
        }
        throw new AssertionError("no reply " + tag);
    }

    public void say(String to, String text) throws Exception {
        say("100", to, 1, text);
    }

    /** A chat message: code 100 to a user (targetType 1), 150 to a group. */
    public void say(String code, String to, int targetType, String text) throws Exception {
        // The text follows the '$' after an empty sessionId; data fails the test unless the reply
        // reports success.
        data(request(code, "to=" + to + "&targetType=" + targetType + "&sessionId=$" + text));
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        seen.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    /**
     * Errors are not handled here; a dropped socket shows up as a timeout in request.
     */
    @Override
    public void onError(Exception ex) {
    }
}

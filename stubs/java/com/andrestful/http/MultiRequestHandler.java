// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.http;

import android.content.Context;
import android.util.Log;

import com.andrestful.api.HttpMethod;
import com.andrestful.api.RequestHandler;
import com.andrestful.api.Response;
import com.andrestful.config.Config;
import com.andrestful.exception.ServerException;
import com.andrestful.util.FormUtil;
import com.andrestful.util.GsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends requests over HttpURLConnection.
 * <p>
 * URL: an absolute path (http:// or https://) is used as it is; otherwise
 * "http://ip[:port]/[version/]path". Params always go in the query string (URL-encoded in the
 * config's charset), joined with '&' when the path already has a '?'. The body goes out by type
 * (see {@link RequestHandler#doRequest}). A reply with status 404 throws FileNotFoundException,
 * any other status of 400 or more a {@link ServerException} with the envelope's message (or
 * "HTTP code"); any other reply is returned as a {@link Response}, JSON or not.
 * Cookies are kept per handler, only after {@link #enableCookie}.
 */
public class MultiRequestHandler implements RequestHandler {

    private static final String TAG = "andrestful";

    /** Logs each request and reply when true. */
    public static boolean DEBUD = false;

    private final Config config;
    private volatile CookieManager cookies;

    public MultiRequestHandler(Config config) {
        this.config = config != null ? config : new Config();
    }

    /**
     * Keeps the cookies the server sets, for this handler only, and sends them back.
     */
    protected void enableCookie(Context context) {
        if (cookies == null) {
            cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        }
    }

    @Override
    public void clearCookies() {
        CookieManager manager = cookies;
        if (manager != null) {
            manager.getCookieStore().removeAll();
        }
    }

    /**
     * Form text for an object body; the default writes values with String.valueOf.
     */
    protected String toFormString(Object body) throws Exception {
        return FormUtil.toForm(body);
    }

    @Override
    public Response doRequest(HttpMethod method, String path, Map<String, String> headers, Object body, Map<String, Object> params)
            throws Exception {
        String url = buildUrl(path, params);
        HttpURLConnection conn = open(url, method == HttpMethod.GET ? "GET" : "POST", headers);
        byte[] data = null;
        if (method != HttpMethod.GET) {
            String charset = charset();
            String contentType = "application/x-www-form-urlencoded; charset=" + charset;
            if (body == null) {
                data = new byte[0];
            } else if (body instanceof byte[]) {
                data = (byte[]) body;
                contentType = "application/octet-stream";
            } else if (body instanceof String) {
                data = ((String) body).getBytes(charset);
            } else if (config.requestMediaType == Config.AcceptedMediaType.json) {
                data = GsonUtil.toJson(body).getBytes(charset);
                contentType = "application/json; charset=" + charset;
            } else {
                data = toFormString(body).getBytes(charset);
            }
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (DEBUD) {
            Log.d(TAG, conn.getRequestMethod() + " " + url + " headers=" + headers
                    + (data == null ? "" : " body=" + (body instanceof byte[] ? data.length + " bytes" : new String(data, charset()))));
        }
        if (data != null) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        }
        return read(conn, url);
    }

    @Override
    public Response doUpload(String path, Map<String, String> headers, Map<String, Object> params, String... files) throws Exception {
        String url = buildUrl(path, params);
        String boundary = "----andrestful" + UUID.randomUUID().toString().replace("-", "");
        byte[][] heads = new byte[files.length][];
        long length = 0;
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            if (!file.isFile()) {
                throw new IOException("no such file: " + files[i]);
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName().replace("\"", "") + "\"\r\n"
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n";
            heads[i] = head.getBytes("UTF-8");
            length += heads[i].length + file.length() + 2;
        }
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        length += tail.length;

        HttpURLConnection conn = open(url, "POST", headers);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(length);
        if (DEBUD) {
            Log.d(TAG, "POST " + url + " headers=" + headers + " files=" + java.util.Arrays.toString(files));
        }
        OutputStream out = conn.getOutputStream();
        try {
            byte[] buffer = new byte[64 * 1024];
            for (int i = 0; i < files.length; i++) {
                out.write(heads[i]);
                InputStream in = new FileInputStream(files[i]);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.write('\r');
                out.write('\n');
            }
            out.write(tail);
        } finally {
            out.close();
        }
        return read(conn, url);
    }

    /**
     * The full URL for a path and query params.
     */
    protected String buildUrl(String path, Map<String, Object> params) throws Exception {
        StringBuilder url = new StringBuilder();
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            url.append(path);
        } else {
            url.append("http://").append(config.ip);
            if (config.port != null && config.port.length() > 0) {
                url.append(':').append(config.port);
            }
            url.append('/');
            if (config.version != null && config.version.length() > 0) {
                url.append(config.version).append('/');
            }
            url.append(path.startsWith("/") ? path.substring(1) : path);
        }
        if (params != null && !params.isEmpty()) {
            String charset = charset();
            char sep = url.indexOf("?") >= 0 ? '&' : '?';
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object value = e.getValue();
                url.append(sep).append(URLEncoder.encode(e.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), charset));
                sep = '&';
            }
        }
        return url.toString();
    }

    private HttpURLConnection open(String url, String method, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        if (config.connectionTimeout > 0) {
            conn.setConnectTimeout(config.connectionTimeout);
        }
        if (config.readTimeout > 0) {
            conn.setReadTimeout(config.readTimeout);
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
        }
        CookieManager manager = cookies;
        if (manager != null) {
            Map<String, List<String>> sent = manager.get(URI.create(url), Collections.<String, List<String>>emptyMap());
            for (Map.Entry<String, List<String>> e : sent.entrySet()) {
                for (String value : e.getValue()) {
                    conn.addRequestProperty(e.getKey(), value);
                }
            }
        }
        return conn;
    }

    private Response read(HttpURLConnection conn, String url) throws Exception {
        try {
            int code = conn.getResponseCode();
            CookieManager manager = cookies;
            if (manager != null) {
                manager.put(URI.create(url), conn.getHeaderFields());
            }
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readText(in, replyCharset(conn));
            if (DEBUD) {
                Log.d(TAG, code + " " + url + " -> " + text);
            }
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new FileNotFoundException(url);
            }
            if (code >= 400) {
                String msg = "HTTP " + code;
                try {
                    new Response(text, config).parser();
                } catch (ServerException e) {
                    if (e.getMessage() != null && e.getMessage().length() > 0) {
                        msg = e.getMessage();
                    }
                } catch (RuntimeException notJson) {
                    // keep "HTTP code"
                }
                throw new ServerException(msg);
            }
            return new Response(text, config);
        } finally {
            conn.disconnect();
        }
    }

    private String charset() {
        return config.charset == null || config.charset.length() == 0 ? "utf-8" : config.charset;
    }

    private String replyCharset(HttpURLConnection conn) {
        String type = conn.getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    String name = part.substring(8).replace("\"", "").trim();
                    if (Charset.isSupported(name)) {
                        return name;
                    }
                }
            }
        }
        return charset();
    }

    private static String readText(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}

/*
 * Sends the app's HTTP API calls through one shared request handler, built from a static Config
 * whose host and port come from app meta-data or from a cached earlier binding. Each doRequest*
 * helper in AbImplementer reads ClassName, MethodName, OpenMethod, MethodParam and RequestPath
 * annotations from the API method that called it. It turns them into query parameters and a path,
 * adds the login token header and client and user ids, and hands the call to AbRequestHandler.
 * Nothing can be sent until a handler exists, either from the cache at class load or from
 * bindService. AbRequestHandler then turns some failures into toast messages.
 */
package com.yx.flybox.framework.network;

import com.zalvatia.application.AfApplication;
import com.zalvatia.bean.Page;
import com.zalvatia.caches.AfPrivateCaches;
import com.zalvatia.exception.AfToastException;
import com.zalvatia.feature.AfJsoner;
import com.zalvatia.util.android.AfNetwork;
import com.zalvatia.util.java.AfDateFormat;
import com.zalvatia.util.java.AfStackTrace;
import com.andrestful.api.HttpMethod;
import com.andrestful.api.RequestHandler;
import com.andrestful.api.Response;
import com.andrestful.config.Config;
import com.andrestful.exception.ServerException;
import com.andrestful.http.MultiRequestHandler;
import com.andrestful.util.FormUtil;
import com.yx.flybox.annotation.ClassName;
import com.yx.flybox.annotation.MethodName;
import com.yx.flybox.annotation.MethodParam;
import com.yx.flybox.annotation.OpenMethod;
import com.yx.flybox.annotation.RequestPath;
import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.constant.RequestPathKey;
import com.yx.flybox.model.ClientInfo;
import com.yx.flybox.model.entity.LoginUser;
import com.yx.flybox.model.entity.PageList;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * 公共的网络请求类
 */
public abstract class AbstractRequester extends AbstractWebSocket {

    /**
     * Cache name and key under which bindService stores the bound server's config, read back by
     * the config initializer below.
     */
    public final static String KEY_CACHES = "AbstractRequester";
    public final static String KEY_SERVICE = "service";

    /**
     * Must stay declared before config: static fields initialize in text order, so impl already
     * exists when config's initializer may assign impl.handler.
     */
    protected static AbImplementer impl = new AbImplementer();

    // 默认 Json 配置
    static protected Config config = new Config() {{
        // Runs once at class load. Defaults come from app meta-data; if bindService cached a
        // service config earlier, its ip and port replace them and a handler is created at once,
        // so that binding is reused.
        AfApplication app = AfApplication.getApp();
        jsonframework = true;
        message = "msg";
        status = "success";
        status_ok = "true";
        result = "data";
        readTimeout = 20 * 1000;
        connectionTimeout = 3 * 1000;
        ip = app.getMetaData("andrest.host", "api.host.example");
        port = app.getMetaData("andrest.port", "80");
        charset = app.getMetaData("andrest.charset", "utf-8");
        version = "";
        // Enum.valueOf throws IllegalArgumentException when the meta-data value is not a constant
        // name, which would fail this class's initialization.
        requestMediaType = AcceptedMediaType.valueOf(app.getMetaData("andrest.request", "form"));
        responseMediaType = AcceptedMediaType.valueOf(app.getMetaData("andrest.response", "json"));
        AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHES);
        Config service = caches.get(KEY_SERVICE, Config.class);
        if (service != null) {
            ip = service.ip;
            port = service.port;
            impl.handler = new AbRequestHandler(this);
        }
    }};

    /**
     * 克隆了一份新的配置
     */
    public static Config getConfig() {
        // Returns a clone, so callers can change their copy without touching the shared config
        // used by the handler.
        return AfJsoner.clone(config, Config.class);
    }

    /**
     * 是否绑定了服务器
     */
    public static boolean isBindedService() {
        // True once a handler exists, whether it came from the cached service at class load or
        // from bindService.
        return impl.handler != null;
    }

    public static void bindService(URI uri) {
        config.ip = uri.getHost();
        config.port = (uri.getPort() > 0) ? String.valueOf(uri.getPort()) : "80";
        impl.handler = new AbRequestHandler(config);

        AfPrivateCaches caches = AfPrivateCaches.getInstance(KEY_CACHES);
        // A clone is cached rather than config itself; its ip and port are what the class
        // initializer reads back next time.
        caches.put(KEY_SERVICE, AfJsoner.clone(config, Config.class));
    }

    /**
     * 清除 Cookies
     */
    public static void clearCookies() {
        // Does nothing when no server is bound.
        if (impl.handler != null) {
            impl.handler.clearCookies();
        }
    }

    /**
     * 请求扩展实现器
     */
    protected static class AbImplementer {

        /**
         * Null until a server is bound; every helper ends in doRequest, which refuses to send
         * while this is null.
         */
        public RequestHandler handler;

        /**
         * 基本数据结构 分页数据 序列化
         */
        public <T> PageList<T> toPageList(Response response, Class<T> clazz) throws Exception {
            // The list is parsed by Response, while total is read separately from the raw body's
            // top-level "total"; optInt yields 0 when that field is missing.
            List<T> list = response.toList(clazz);
            int total = new JSONObject(response.getOrgbody()).optInt("total");
            return new PageList<T>(list, total);
        }

        /**
         * 默认请求头Header设置
         */
        public Map<String, String> defaultHeader() {
            // Insertion order is kept; with no logged-in user the map stays empty and no token
            // header is sent.
            Map<String, String> headers = new LinkedHashMap<>();

            FlyBoxApplication app = FlyBoxApplication.getFlyBoxApp();
            if (app.getLoginUser() != null) {
                headers.put("token", app.getLoginUser().Token);// 添加请求头
            }
            return headers;
        }

        /**
         * 配置查询参数 并 添加 标准参数
         *
         * @see #mapFromArgs(Object... args)
         */
        public Map<String, Object> paramMethod(String[] api) {
            // Each api entry is "key=value" or a bare key, and bare keys map to an empty string;
            // getClassAndMethod's output ["$c=User", "$m=get"] becomes {$c=User, $m=get}.
            Map<String, Object> params = new LinkedHashMap<>();
            for (String item : api) {
                if (item.contains("=")) {
                    // Only the first two pieces are kept, so "a=b=c" stores a -> b, and "a="
                    // stores a -> "".
                    String[] split = item.split("=", -1);
                    params.put(split[0], split[1]);
                } else {
                    params.put(item, "");
                }
            }
            // Client and user ids are put after the api entries, so they overwrite any entry with
            // the same name; each is left out when its object is null.
            ClientInfo client = FlyBoxApplication.getFlyBoxApp().getClent();
            if (client != null) {
                params.put("$c-id", client.clientId);
            }
            LoginUser user = FlyBoxApplication.getFlyBoxApp().getLoginUser();
            if (user != null) {
                params.put("$u-id", user.user.id);
            }
            return params;
        }

        /**
         * Standard entries go in first, then the caller's key/value pairs, which win on duplicate
         * keys.
         */
        public Map<String, Object> paramMethod(String[] api, Object... args) {
            return mapFromArgs(paramMethod(api), args);
        }

        public Map<String, Object> mapFromArgs(Object... args) {
            return mapFromArgs(new LinkedHashMap<String, Object>(), args);
        }

        /**
         * 配置查询参数 并 添加 自定义查询参数
         *
         * @param params 已添加的 参数 map
         * @param args   自定义的参数 key:value 形式
         * @return 合并后的 查询参数 map
         */
        public Map<String, Object> mapFromArgs(Map<String, Object> params, Object... args) {
            if (args != null && args.length > 0) {
                // Reads args as key, value pairs, skipping pairs whose key is not a String. With 5
                // args, i runs 0..1, pairing args[0]/args[1] and args[2]/args[3], and args[4] is
                // ignored. The passed map itself is filled and returned.
                for (int i = 0; i < args.length / 2; i++) {
                    if (args[i * 2] instanceof String) {
                        params.put((String) args[i * 2], args[i * 2 + 1]);
                    }
                }
            }
            return params;
        }

        public Map<String, Object> paramPage(String[] api, Page page) {
            // Only the page size goes into the query; the current page number travels in the body
            // (see doRequestBodyPage).
            return paramMethod(api, "pageSize", page.MaxResult);
        }

        /**
         * 配置请求参数 并发出 带Body的分页请求
         * <p>
         * 设置 默认的API接口
         * <p>
         * 设置默认的 请求参数Param
         */
        public Response doRequestBodyPage(Object body, Page page) throws Exception {
            // 设置默认的API接口
            String[] api = getClassAndMethod();
            String path = getRequestpath();
            // 设置默认的 请求参数
            String form = FormUtil.toForm(body) + "&page=" + page.getcurrentPage();
            // The body becomes a form string here with the page number appended, so the handler
            // gets a ready String; form "a=1" on page 3 becomes "a=1&page=3".
            return doRequest(HttpMethod.POST, path, defaultHeader(), form, paramPage(api, page));
        }

        /**
         * 配置请求参数 并发出 带请求体和自定义参数的请求
         * <p>
         * 设置 默认的API接口
         * <p>
         * 设置默认的 请求参数Param
         */
        public Response doRequestBodyParam(Object body, Object... param) throws Exception {
            // 设置默认的API接口
            String[] api = getClassAndMethod();
            String path = getRequestpath();
            // param is read as key/value pairs and merged after the standard entries, overriding
            // them on equal keys.
            return doRequest(HttpMethod.POST, path, defaultHeader(), body, paramMethod(api, param));
        }

        /**
         * 配置请求参数 并发出不带Body的请求
         * <p>
         * 设置 默认的API接口
         * <p>
         * 设置默认的 请求参数 Param
         */
        public Response doRequest() throws Exception {
            // 设置默认的API接口
            String[] api = getClassAndMethod();
            String path = getRequestpath();
            // POST with no body; everything the server needs travels in the query parameters.
            return doRequest(HttpMethod.POST, path, defaultHeader(), null, paramMethod(api));
        }

        /**
         * 配置请求参数 并发出 带对象请求体的请求
         * <p>
         * 设置 默认的API接口
         * <p>
         * 设置默认的 请求参数 Param
         */
        public Response doRequestBody(Object body) throws Exception {
            // 设置默认的API接口
            String[] api = getClassAndMethod();
            String path = getRequestpath();
            // 设置默认的 请求参数
            return doRequest(HttpMethod.POST, path, defaultHeader(), body, paramMethod(api));
        }

        /**
         * 配置请求参数 并发出 自定义 POST Body 的请求
         * <p>
         * 设置 默认的API接口
         * <p>
         * 设置默认的 请求参数Param
         */
        public Response doRequestBody(Object... bodys) throws Exception {
            // 设置默认的API接口
            String[] api = getClassAndMethod();
            // A call with exactly one argument resolves to doRequestBody(Object), not here,
            // because Java prefers non-varargs overloads; with more, bodys is paired into a map
            // used as the body.
            String path = getRequestpath();
            // 设置默认的 请求参数
            return doRequest(HttpMethod.POST, path, defaultHeader(), mapFromArgs(bodys), paramMethod(api));
        }

        /**
         * 获取当前方法调用链上的第一个 RequestPath 注解值
         */
        public String getRequestpath() {
            // Passes 2 so that, called from a doRequest* helper, the lookup goes past that helper
            // to the API method that called it; the helper must therefore be invoked directly from
            // the annotated method.
            return getRequestpath(2);
        }

        /**
         * 获取调用链上的 RequestPath 注解值
         * <p>
         * 不存在 RequestPath 注解 将返回默认值{@link  RequestPathKey#defaul}
         *
         * @param level 相对当前方法向上的层级数 0,1,2....n
         */
        public String getRequestpath(int level) {
            // Adds 1 to skip this method's own frame. The annotation is read from the class of the
            // method at that depth; without one, the default key's path is used.
            RequestPath path = AfStackTrace.getCurrentMethodClassAnnotation(RequestPath.class, level + 1);
            return path == null ? RequestPathManager.getRequestPathByKey(RequestPathKey.defaul.key) : RequestPathManager.getRequestPathByKey(path.value().key);
        }

        /**
         * 获取当前方法调用链上的第一个 ClassName 和 MethodName 注解值
         */
        public String[] getClassAndMethod() throws Exception {
            // Same depth rule as getRequestpath(): only correct when called directly inside a
            // helper that the annotated API method called directly.
            return getClassAndMethod(2);
        }

        /**
         * 获取当前方法调用链上的第一个 ClassName 和 MethodName 注解值
         *
         * @param level 相对当前方法向上的层级数 0,1,2....n
         */
        public String[] getClassAndMethod(int level) throws Exception {
            // All four annotations come from the same frame: ClassName from that method's class,
            // the other three from the method itself.
            OpenMethod open = AfStackTrace.getCurrentMethodAnnotation(OpenMethod.class, level + 1);
            MethodName method = AfStackTrace.getCurrentMethodAnnotation(MethodName.class, level + 1);
            ClassName clazz = AfStackTrace.getCurrentMethodClassAnnotation(ClassName.class, level + 1);
            MethodParam param = AfStackTrace.getCurrentMethodAnnotation(MethodParam.class, level + 1);
            // ClassName and MethodName are both required; the message names the method found at
            // that depth, or is blank if none is resolved.
            if (method == null || clazz == null) {
                Method currentMethod = AfStackTrace.getCurrentMethod(level + 1);
                String methodName = (currentMethod == null) ? "" : currentMethod.getName();
                throw new AfToastException("访问API[" + methodName + "]没有设置ClassName和MethodName");
            }
            List<String> apis = new ArrayList<>();
            apis.add("$c=" + clazz.value());
            if (open != null) {
                // OpenMethod's value is appended to the method name, so MethodName "get" with
                // OpenMethod "List" gives "$m=getList".
                apis.add("$m=" + method.value() + open.value());
            } else {
                apis.add("$m=" + method.value());
            }
            if (param != null) {
                // MethodParam values follow as extra "key=value" or bare-key items, which
                // paramMethod parses into the query map.
                Collections.addAll(apis, param.value());
            }
            return apis.toArray(new String[apis.size()]);
        }

        public Response doRequest(HttpMethod method, String path, Map<String, String> headers, Object body, Map<String, Object> params)
                throws Exception {
            // Every helper ends here, so an unbound server shows up as this toast exception
            // instead of a null handler.
            if (handler == null) {
                throw new AfToastException("未绑定服务器");
            }
            return handler.doRequest(method, path, headers, body, params);
        }
    }

    protected static class AbRequestHandler extends MultiRequestHandler {

        protected AbRequestHandler(Config config) {
            super(config);
            //设置 cookie 策略
            enableCookie(FlyBoxApplication.getApp());
        }

        /**
         * 设置 时间的序列化格式 为 {@link AfDateFormat#FULL}
         */
        @Override
        protected String toFormString(Object body) throws Exception {
            // Only Date values get custom text, formatted with AfDateFormat.FULL; every other
            // value falls back to the default Formater.
            return FormUtil.toForm(body, new FormUtil.Formater() {
                @Override
                public String toString(Object value) {
                    if (value instanceof Date) {
                        return AfDateFormat.FULL.format((Date) value);
                    }
                    return super.toString(value);
                }
            });
        }

        /**
         * 覆写了请求的异常提示
         */
        @Override
        public Response doRequest(HttpMethod method, String path, Map<String, String> headers, Object body, Map<String, Object> params)
                throws Exception {
            try {
                // Timeouts and server errors pass through unchanged; a FileNotFoundException is
                // reported as a server version mismatch.
                return super.doRequest(method, path, headers, body, params);
            } catch (SocketTimeoutException | ConnectTimeoutException | ServerException e) {
                throw e;
            } catch (FileNotFoundException e) {
                throw new AfToastException("与服务器版本不匹配，请切换服务器", e);
            } catch (Throwable e) {
                // Any other failure becomes a network message only when no network is reported
                // (TYPE_NONE); otherwise the original error is rethrown.
                if (AfNetwork.getNetworkState(AfApplication.getApp()) == AfNetwork.TYPE_NONE) {
                    throw new AfToastException("网络断开，请检测网络", e);
                }
                throw e;
            }
        }

        /**
         * 覆写了请求的异常提示
         */
        @Override
        public Response doUpload(String path, Map<String, String> headers, Map<String, Object> params, String... files) throws Exception {
            try {
                // Uploads get the same error mapping as doRequest.
                return super.doUpload(path, headers, params, files);
            } catch (SocketTimeoutException | ConnectTimeoutException | ServerException e) {
                throw e;
            } catch (FileNotFoundException e) {
                throw new AfToastException("与服务器版本不匹配，请切换服务器", e);
            } catch (Throwable e) {
                if (AfNetwork.getNetworkState(AfApplication.getApp()) == AfNetwork.TYPE_NONE) {
                    throw new AfToastException("网络断开，请检测网络", e);
                }
                throw e;
            }
        }
    }
}

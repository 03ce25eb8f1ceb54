// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.api;

import com.andrestful.annotation.HttpGet;
import com.andrestful.annotation.HttpPost;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of declarative API classes: an API method carries {@link HttpGet} or {@link HttpPost} with
 * its URL and calls {@code impl.doRequestParam(...)} or {@code impl.doRequestBody(...)}, which
 * find that annotation on the call stack.
 */
public class AbstractRequester {

    /** Shared by every subclass; its handler must be set before the first request. */
    protected static Implementer impl = new Implementer();

    protected static class Implementer {

        public RequestHandler handler;

        /**
         * Sends key/value pairs as query parameters, with no body and no headers.
         */
        public Response doRequestParam(Object... keyValues) throws Exception {
            Map<String, Object> params = new LinkedHashMap<>();
            if (keyValues != null) {
                for (int i = 0; i + 1 < keyValues.length; i += 2) {
                    params.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
                }
            }
            Target target = target();
            return doRequest(target.method, target.url, null, null, params);
        }

        /**
         * Sends the body (a String is sent as form text as it is), with no headers or params.
         */
        public Response doRequestBody(Object body) throws Exception {
            Target target = target();
            return doRequest(target.method, target.url, null, body, null);
        }

        public Response doRequest(HttpMethod method, String path, Map<String, String> headers, Object body, Map<String, Object> params)
                throws Exception {
            if (handler == null) {
                throw new IllegalStateException("no request handler set");
            }
            return handler.doRequest(method, path, headers, body, params);
        }

        /**
         * The method and URL of the first method on the call stack carrying HttpGet or HttpPost.
         */
        private static Target target() {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                Class<?> clazz;
                try {
                    clazz = Class.forName(frame.getClassName(), false, AbstractRequester.class.getClassLoader());
                } catch (ClassNotFoundException | LinkageError e) {
                    continue;
                }
                for (Method method : clazz.getDeclaredMethods()) {
                    if (!method.getName().equals(frame.getMethodName())) {
                        continue;
                    }
                    HttpGet get = method.getAnnotation(HttpGet.class);
                    if (get != null) {
                        return new Target(HttpMethod.GET, get.value());
                    }
                    HttpPost post = method.getAnnotation(HttpPost.class);
                    if (post != null) {
                        return new Target(HttpMethod.POST, post.value());
                    }
                }
            }
            throw new IllegalStateException("no @HttpGet or @HttpPost method on the call stack");
        }
    }

    private static class Target {
        final HttpMethod method;
        final String url;

        Target(HttpMethod method, String url) {
            this.method = method;
            this.url = url;
        }
    }
}

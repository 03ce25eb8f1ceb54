/*
 * Holds the static request setup for a FlyBox server, starting from AbstractRequester's config and
 * handler. updateFlyBoxUrl copies the base config, sets host and port from a URL, and swaps in a
 * FlyBoxImplementer with a new handler built from that config; later requests go through the new
 * impl. getConfig hands out a copy of the current config. FlyBoxImplementer sends POST requests
 * whose path and parameters come from inherited helpers that read the calling API class and
 * method. paramObject adds a request object's values to those parameters.
 */
package com.yx.flybox.framework.network;

import com.zalvatia.feature.AfJsoner;
import com.zalvatia.util.java.AfReflecter;
import com.andrestful.api.HttpMethod;
import com.andrestful.api.RequestHandler;
import com.andrestful.api.Response;
import com.andrestful.config.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AbstractFlyBoxApi extends AbstractRequester {

    /**
     * Begins as the base requester's config until updateFlyBoxUrl replaces it.
     */
    protected static Config config = AbstractRequester.config;

    public static Config getConfig() {
        // Returns a JSON copy, so changes to the result do not reach the shared config.
        return AfJsoner.clone(AbstractFlyBoxApi.config, Config.class);
    }

    /**
     * Until a URL is set, requests go through the base requester's handler.
     */
    protected static FlyBoxImplementer impl = new AbstractFlyBoxApi.FlyBoxImplementer(AbstractRequester.impl.handler);

    public static void updateFlyBoxUrl(String url) {
        if (!url.toLowerCase().matches("^https?://.*")) {
            url = "http://" + url;
        }
        // Copied from the base config, not the current one, so only ip and port differ from the
        // base after each call.
        config = AfJsoner.clone(AbstractRequester.config, Config.class);
        config.requestMediaType = AbstractRequester.config.requestMediaType;
        config.responseMediaType = AbstractRequester.config.responseMediaType;
        // URI.create throws IllegalArgumentException on a malformed URL, leaving impl unchanged.
        URI uri = URI.create(url);
        //SERVER IP 地址
        config.ip = uri.getHost();
        //SERVER 端口地址
        config.port = uri.getPort() > 0 ? String.valueOf(uri.getPort()) : "80";
        // Requests now use a new handler built from this config; the old handler is no longer
        // reached through impl.
        impl = new AbstractFlyBoxApi.FlyBoxImplementer(new AbstractRequester.AbRequestHandler(config));
    }

    public static void clearCookies() {
        // impl.handler can be null, in which case there are no cookies to clear.
        if (impl.handler != null) {
            impl.handler.clearCookies();
        }
    }

    protected static class FlyBoxImplementer extends AbstractRequester.AbImplementer {

        public FlyBoxImplementer(RequestHandler handler) {
            super.handler = handler;
        }

        public Response doRequestParam(Object param) throws Exception {
            final String[] api = getClassAndMethod();
            final String path = getRequestpath();
            // Sends an empty body, with the method's parameters plus every value taken from param
            // by paramObject.
            return doRequest(HttpMethod.POST, path, defaultHeader(), "", paramObject(paramMethod(api), param));
        }

        @Override
        public Response doRequestBodyParam(Object body, Object... aparam) throws Exception {
            final String[] api = getClassAndMethod();
            final String path = getRequestpath();
            // The body is sent as given; the extra arguments only feed the parameters built by
            // paramMethod.
            return doRequest(HttpMethod.POST, path, defaultHeader(), body, paramMethod(api, aparam));
        }

        /**
         * Adds into the given map and returns it: JSONObject entries by key, Map entries by
         * key.toString(), and for any other object its non-static, non-transient, non-null fields
         * by name, so a field size set to null is left out.
         */
        public Map<String, Object> paramObject(Map<String, Object> map, Object obj) throws Exception {
            if (obj instanceof JSONObject) {
                JSONObject json = (JSONObject) obj;
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, json.get(key));
                }
            } else if (obj instanceof Map) {
                Set<Map.Entry> set = ((Map) obj).entrySet();
                for (Map.Entry e : set) {
                    map.put(e.getKey().toString(), e.getValue());
                }
            } else {
                Field[] fields = AfReflecter.getField(obj.getClass());
                for (Field field : fields) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                        // Lets private fields be read as well.
                        field.setAccessible(true);
                        Object val = field.get(obj);
                        if (val != null) {
                            map.put(field.getName(), val);
                        }
                    }
                }
            }
            return map;
        }
    }
}

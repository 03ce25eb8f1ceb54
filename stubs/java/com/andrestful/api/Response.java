// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.api;

import com.andrestful.config.Config;
import com.andrestful.exception.ServerException;
import com.andrestful.util.GsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A reply: the raw body, read lazily.
 * <p>
 * With {@link Config#jsonframework} set, {@link #parser()}, {@link #to}, {@link #toList} and
 * {@link #getJSONObject()} first check the envelope: when the body is a JSON object holding the
 * status key, its value must equal status_ok (ignoring case), else a {@link ServerException}
 * with the message key's text is thrown. The data is the value under the result key; an envelope
 * without that key has no data, and a body without status and result keys is the data as a whole
 * (replies that are not enveloped).
 */
public class Response {

    private final Config config;
    private final String orgbody;
    private JsonElement root;

    /**
     * @param body   the raw reply text
     * @param config names the envelope keys; null reads the body as not enveloped
     */
    public Response(String body, Config config) {
        this.config = config != null ? config : new Config();
        this.orgbody = body == null ? "" : body;
    }

    /**
     * The raw body text, trimmed.
     */
    public String getOrgbody() {
        return orgbody.trim();
    }

    /**
     * Checks the envelope; returns this.
     */
    public Response parser() throws Exception {
        JsonElement json = root();
        if (config.jsonframework && isSet(config.status) && json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.has(config.status)) {
                JsonElement status = object.get(config.status);
                String value = status.isJsonPrimitive() ? status.getAsString() : String.valueOf(status);
                if (!value.equalsIgnoreCase(String.valueOf(config.status_ok))) {
                    String msg = "";
                    if (isSet(config.message) && object.has(config.message) && !object.get(config.message).isJsonNull()) {
                        JsonElement m = object.get(config.message);
                        msg = m.isJsonPrimitive() ? m.getAsString() : m.toString();
                    }
                    throw new ServerException(msg);
                }
            }
        }
        return this;
    }

    /**
     * Binds the data to the class; null when the data is null or absent.
     */
    public <T> T to(Class<T> clazz) throws Exception {
        JsonElement data = data();
        if (data == null || data.isJsonNull()) {
            return null;
        }
        return GsonUtil.getGson().fromJson(data, clazz);
    }

    /**
     * Binds the data array to a list; never null (empty when the data is null or absent).
     */
    public <T> List<T> toList(Class<T> clazz) throws Exception {
        JsonElement data = data();
        List<T> list = new ArrayList<>();
        if (data == null || data.isJsonNull()) {
            return list;
        }
        List<T> bound = GsonUtil.getGson().fromJson(data, TypeToken.getParameterized(List.class, clazz).getType());
        if (bound != null) {
            list.addAll(bound);
        }
        return list;
    }

    /**
     * The top-level reply object after the envelope check, with the keys of a data object added
     * where the top level has no key of the same name.
     */
    public JSONObject getJSONObject() throws Exception {
        parser();
        JSONObject json = new JSONObject(getOrgbody());
        if (config.jsonframework && isSet(config.result)) {
            JSONObject data = json.optJSONObject(config.result);
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!json.has(key)) {
                        json.put(key, data.get(key));
                    }
                }
            }
        }
        return json;
    }

    private JsonElement data() throws Exception {
        parser();
        JsonElement json = root();
        if (config.jsonframework && json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (isSet(config.result) && object.has(config.result)) {
                return object.get(config.result);
            }
            if (isSet(config.status) && object.has(config.status)) {
                // an envelope without data
                return null;
            }
        }
        return json;
    }

    private JsonElement root() {
        if (root == null) {
            root = JsonParser.parseString(getOrgbody());
        }
        return root;
    }

    private static boolean isSet(String text) {
        return text != null && text.length() > 0;
    }

    @Override
    public String toString() {
        return orgbody;
    }
}

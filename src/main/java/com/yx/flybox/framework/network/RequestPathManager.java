/*
 * Holds request paths loaded once from app meta-data, one per RequestPathKey, each defaulting to
 * that key's own value.
 */
package com.yx.flybox.framework.network;

import com.yx.flybox.application.FlyBoxApplication;
import com.yx.flybox.constant.RequestPathKey;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求路径管理
 */
public class RequestPathManager {

    private static Map<String, String> pathMap = new HashMap<>();

    static {
        try {
            FlyBoxApplication app = FlyBoxApplication.getFlyBoxApp();
            for (RequestPathKey pathKey : RequestPathKey.values()) {
                pathMap.put(pathKey.key, app.getMetaData(pathKey.key, pathKey.value));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String getRequestPathByKey(String key) {
        // Unknown keys get the default key's path; if loading failed, this can return null.
        return pathMap.containsKey(key) ? pathMap.get(key) : pathMap.get(RequestPathKey.defaul.key);
    }
}

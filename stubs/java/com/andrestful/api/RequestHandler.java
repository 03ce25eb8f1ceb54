// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.api;

import java.util.Map;

/**
 * Sends requests and returns the replies.
 */
public interface RequestHandler {

    /**
     * @param path    absolute URL, or a path relative to the configured host
     * @param headers request headers, may be null
     * @param body    null, String (form text as is), byte[] (raw bytes) or an object / Map
     *                (form fields or JSON, by the configured request media type)
     * @param params  query parameters, may be null
     */
    Response doRequest(HttpMethod method, String path, Map<String, String> headers, Object body, Map<String, Object> params)
            throws Exception;

    /**
     * Posts the local files as multipart/form-data (part name "file"), params in the query.
     */
    Response doUpload(String path, Map<String, String> headers, Map<String, Object> params, String... files) throws Exception;

    void clearCookies();
}

// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.api;

public enum HttpMethod {
    GET, POST
}

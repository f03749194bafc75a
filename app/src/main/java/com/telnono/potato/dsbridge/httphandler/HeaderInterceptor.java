/*
 * Edits a request's header map and returns the map to send.
 */
package com.telnono.potato.dsbridge.httphandler;

import java.util.Map;

public interface HeaderInterceptor {
    public Map<String, String> headerIntercept(Map<String, String> headers);
}

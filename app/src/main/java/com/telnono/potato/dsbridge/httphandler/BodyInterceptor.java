/*
 * Rewrites an outgoing OkHttp request body and returns the body to send.
 */
package com.telnono.potato.dsbridge.httphandler;

import okhttp3.RequestBody;

public interface BodyInterceptor {
    public RequestBody bodyIntercept(RequestBody body);
}

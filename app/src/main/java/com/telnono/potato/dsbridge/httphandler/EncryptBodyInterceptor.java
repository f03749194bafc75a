/*
 * Produces an encrypted request body, using the request's JSON spec.
 */
package com.telnono.potato.dsbridge.httphandler;

import okhttp3.RequestBody;

import org.json.JSONObject;

public interface EncryptBodyInterceptor {
    public RequestBody encryptBody(JSONObject specs, RequestBody body);
}

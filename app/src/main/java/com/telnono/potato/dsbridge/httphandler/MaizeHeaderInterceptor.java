/*
 * Adds the device id from preferences as the clientId header, changing the given map in place.
 */
package com.telnono.potato.dsbridge.httphandler;

import com.telnono.potato.App;
import com.telnono.potato.util.PrefUtils;

import java.util.Map;

public class MaizeHeaderInterceptor implements HeaderInterceptor {
    @Override
    public Map<String, String> headerIntercept(Map<String, String> headers) {
        headers.put("clientId", PrefUtils.getDeviceId(App.Companion.getContext()));
        return headers;
    }
}

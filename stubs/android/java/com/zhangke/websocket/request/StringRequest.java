/*
 * Stand-in for the com.zhangke.websocket library (not served by any registry), on OkHttp's
 * WebSocket: only the members the app calls.
 */
package com.zhangke.websocket.request;

public class StringRequest {
    private final String requestData;

    public StringRequest(String requestData) {
        this.requestData = requestData;
    }

    public String getRequestData() {
        return requestData;
    }
}

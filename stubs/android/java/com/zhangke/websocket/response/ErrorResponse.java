/*
 * Stand-in for the com.zhangke.websocket library (not served by any registry), on OkHttp's
 * WebSocket: only the members the app calls.
 */
package com.zhangke.websocket.response;

/** A request that could not be sent, and why. */
public class ErrorResponse {
    private final Object requestData;
    private final String description;

    public ErrorResponse(Object requestData, String description) {
        this.requestData = requestData;
        this.description = description;
    }

    public Object getRequestData() {
        return requestData;
    }

    public String getDescription() {
        return description;
    }
}

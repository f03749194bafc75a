/*
 * Stand-in for the com.zhangke.websocket library (not served by any registry), on OkHttp's
 * WebSocket: only the members the app calls.
 */
package com.zhangke.websocket;

public class WebSocketSetting {
    private String connectUrl;
    private int connectTimeout = 10 * 1000;
    private int connectionLostTimeout = 60;
    private int reconnectFrequency = 0;
    private boolean reconnectWithNetworkChanged;

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    /** Milliseconds. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Seconds between pings; a missing pong ends the connection. */
    public int getConnectionLostTimeout() {
        return connectionLostTimeout;
    }

    public void setConnectionLostTimeout(int connectionLostTimeout) {
        this.connectionLostTimeout = connectionLostTimeout;
    }

    /** How many times a failed connection is tried again. */
    public int getReconnectFrequency() {
        return reconnectFrequency;
    }

    public void setReconnectFrequency(int reconnectFrequency) {
        this.reconnectFrequency = reconnectFrequency;
    }

    public boolean isReconnectWithNetworkChanged() {
        return reconnectWithNetworkChanged;
    }

    public void setReconnectWithNetworkChanged(boolean reconnectWithNetworkChanged) {
        this.reconnectWithNetworkChanged = reconnectWithNetworkChanged;
    }
}

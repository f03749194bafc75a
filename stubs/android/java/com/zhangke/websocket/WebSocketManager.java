/*
 * Stand-in for the com.zhangke.websocket library (not served by any registry), on OkHttp's
 * WebSocket: only the members the app calls.
 */
package com.zhangke.websocket;

import android.os.Handler;
import android.os.Looper;

import com.zhangke.websocket.request.StringRequest;
import com.zhangke.websocket.response.ErrorResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One WebSocket connection. Listener calls are posted to the main thread; a failed connection is
 * tried again after a second, up to the setting's reconnect frequency.
 */
public class WebSocketManager {
    private final WebSocketSetting mSetting;
    private final OkHttpClient mClient;
    private final List<SocketListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WebSocket mWebSocket;
    private volatile boolean mConnected;
    private boolean mClosedByUser;
    private int mReconnectCount;

    WebSocketManager(WebSocketSetting setting) {
        mSetting = setting;
        mClient = new OkHttpClient.Builder()
                .connectTimeout(setting.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .pingInterval(setting.getConnectionLostTimeout(), TimeUnit.SECONDS)
                .build();
    }

    WebSocketSetting getSetting() {
        return mSetting;
    }

    public WebSocketManager start() {
        connect();
        return this;
    }

    public WebSocketManager addListener(SocketListener listener) {
        mListeners.add(listener);
        return this;
    }

    public synchronized void reconnect() {
        mReconnectCount = 0;
        WebSocket old = mWebSocket;
        connect();
        if (old != null) {
            old.cancel();
        }
    }

    public synchronized void disConnect() {
        mClosedByUser = true;
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
        }
    }

    /** A text that cannot be sent is reported through onSendDataError. */
    public void send(String text) {
        WebSocket webSocket = mWebSocket;
        if (!mConnected || webSocket == null || !webSocket.send(text)) {
            ErrorResponse error = new ErrorResponse(new StringRequest(text), "WebSocket is not connected");
            dispatch(listener -> listener.onSendDataError(error));
        }
    }

    public boolean isConnect() {
        return mConnected;
    }

    private synchronized void connect() {
        mClosedByUser = false;
        Request request = new Request.Builder().url(mSetting.getConnectUrl()).build();
        mWebSocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mConnected = true;
                mReconnectCount = 0;
                dispatch(SocketListener::onConnected);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                dispatch(listener -> listener.onMessage(text, null));
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mConnected = false;
                dispatch(SocketListener::onDisconnect);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (webSocket != mWebSocket) {
                    return;
                }
                boolean wasConnected = mConnected;
                mConnected = false;
                dispatch(wasConnected ? SocketListener::onDisconnect : listener -> listener.onConnectFailed(t));
                synchronized (WebSocketManager.this) {
                    if (!mClosedByUser && mReconnectCount < mSetting.getReconnectFrequency()) {
                        mReconnectCount++;
                        mMainHandler.postDelayed(WebSocketManager.this::connect, 1000);
                    }
                }
            }
        });
    }

    private void dispatch(Event event) {
        mMainHandler.post(() -> {
            for (SocketListener listener : mListeners) {
                event.on(listener);
            }
        });
    }

    private interface Event {
        void on(SocketListener listener);
    }
}

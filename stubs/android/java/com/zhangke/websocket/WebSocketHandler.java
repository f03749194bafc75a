/*
 * Stand-in for the com.zhangke.websocket library (not served by any registry), on OkHttp's
 * WebSocket: only the members the app calls.
 */
package com.zhangke.websocket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

public class WebSocketHandler {
    private static WebSocketManager sDefault;

    /** Makes the default connection manager; start() opens it. */
    public static synchronized WebSocketManager init(WebSocketSetting setting) {
        if (sDefault == null) {
            sDefault = new WebSocketManager(setting);
        }
        return sDefault;
    }

    /** null until init. */
    public static WebSocketManager getDefault() {
        return sDefault;
    }

    /**
     * When a network becomes available and the setting asks for it, a closed default connection
     * is opened again.
     */
    public static void registerNetworkChangedReceiver(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                WebSocketManager manager = sDefault;
                if (manager != null && manager.getSetting().isReconnectWithNetworkChanged() && !manager.isConnect()) {
                    manager.reconnect();
                }
            }
        });
    }
}

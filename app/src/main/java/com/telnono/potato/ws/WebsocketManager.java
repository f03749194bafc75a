/*
 * Connects one app-wide websocket to a web view. initSettings configures and starts the library's
 * default WebSocketHandler, registers its network-change receiver and only then attaches this
 * manager's listener. The listener forwards connect, connect-failure, disconnect, send-error and
 * message events to JavaScript handlers on the DWebView last passed to setWebView, and logs each
 * event. connect, disconnect, sendMessage and isConnected all act on the default handler that
 * initSettings creates. Events that arrive while no web view is set are only logged.
 */
package com.telnono.potato.ws;

import com.telnono.potato.App;
import com.telnono.potato.dsbridge.OnReturnValue;
import com.telnono.potato.dsbridge.RequestHandler;
import com.telnono.potato.util.ConfigUtils;
import com.telnono.potato.widget.DWebView;
import com.telnono.util.logger.Logger;
import com.zhangke.websocket.SimpleListener;
import com.zhangke.websocket.SocketListener;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketSetting;
import com.zhangke.websocket.request.StringRequest;
import com.zhangke.websocket.response.ErrorResponse;

public class WebsocketManager {
    /**
     * Created lazily by getInstance; initSettings registers the listener of this one instance.
     */
    private static WebsocketManager INSTANCE;
    /**
     * Target of every forwarded event; each setWebView call replaces it, and while it is null
     * events are only logged.
     */
    private DWebView mWebView;

    private WebsocketManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building a manager.
     */
    public static WebsocketManager getInstance() {
        if (INSTANCE == null) {
            synchronized (WebsocketManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WebsocketManager();

                }
            }
        }
        return INSTANCE;
    }

    public void setWebView(DWebView webView) {
        mWebView = webView;
    }

    /**
     * Shared by all events; every handler checks mWebView on each call, so a view set after
     * start-up still receives later events.
     */
    private SocketListener socketListener = new SimpleListener() {
        @Override public void onConnected() {
            if (mWebView != null) {
                // The callback is empty, so any value the page returns is ignored.
                mWebView.callHandler("onOpen", new OnReturnValue<Integer>() {
                    @Override public void onValue(Integer integer) {

                    }
                });
            }
            Logger.Companion.i("Websocket", "onConnected");
        }

        @Override public void onConnectFailed(Throwable e) {
            if (mWebView != null) {
                // The exception message is the only argument and may itself be null.
                mWebView.callHandler("onError", new Object[]{e.getMessage()});
            }
            Logger.Companion.i("Websocket", "onConnectFailed:" + e.getMessage());
        }

        @Override public void onDisconnect() {
            if (mWebView != null) {
                mWebView.callHandler("onClose", new OnReturnValue<Integer>() {
                    @Override public void onValue(Integer integer) {

                    }
                });
            }
            Logger.Companion.i("Websocket", "onDisconnect");
        }

        @Override public void onSendDataError(ErrorResponse errorResponse) {
            if (mWebView != null) {
                // Only failed string sends are forwarded, with their original payload; other
                // request types are only logged.
                if (errorResponse.getRequestData() instanceof StringRequest) {
                    String msg = errorResponse.getDescription();
                    // A null description is replaced by a fixed fallback text, so the page always
                    // gets a message string.
                    if (errorResponse.getDescription() == null) {
                        msg = "请求出错";
                    }
                    mWebView.callHandler("onSendDataError", new Object[]{msg,
                        ((StringRequest)errorResponse.getRequestData()).getRequestData()});
                }
            }
            Logger.Companion.i("Websocket", "onConnectFailed:" + errorResponse.getDescription());
        }

        @Override
        public <T> void onMessage(String message, T data) {
            if (mWebView != null){
                // The raw text is wrapped with RequestHandler.packResponse before it reaches the
                // page; the typed data argument is not passed on.
                mWebView.callHandler("onMessage",new Object[]{RequestHandler.packResponse(message)});

            }
            Logger.Companion.i("Websocket", "onMessage:" + RequestHandler.packResponse(message));
        }

    };

    private void initWebsocket() {
        // Private, and called only at the end of initSettings on the singleton.
        WebSocketHandler.getDefault().addListener(socketListener);
    }

    public void connect() {
        // Connecting goes through reconnect on the default handler.
        WebSocketHandler.getDefault().reconnect();
    }

    public void disconnect() {
        WebSocketHandler.getDefault().disConnect();
    }

    public void sendMessage(String msg) {
        WebSocketHandler.getDefault().send(msg);
    }

    public boolean isConnected() {
        return WebSocketHandler.getDefault().isConnect();
    }


    public void initSettings() {
        // Steps run in order: build the settings, init and start the handler, register the network
        // receiver, and only then add the listener.
        WebSocketSetting setting = new WebSocketSetting();
        //连接地址
        setting.setConnectUrl(ConfigUtils.getWssUrl());
        //设置连接超时时间
        setting.setConnectTimeout(15 * 1000);
        //设置心跳间隔时间
        setting.setConnectionLostTimeout(60);
        //设置断开后的重连次数
        setting.setReconnectFrequency(60);
        //网络状态变化时重新连接
        setting.setReconnectWithNetworkChanged(true);

        //通过init方法初始化默认 WebSocketHandler
        WebSocketHandler.init(setting).start();
        //注册网络状态监听器，在网络由无连接变为有连接时，会触发重连机制
        WebSocketHandler.registerNetworkChangedReceiver(App.Companion.getContext());
        // Goes through getInstance so that the listener is always the singleton's, even when this
        // method runs on another reference.
        getInstance().initWebsocket();

    }

}

/*
 * Lazily creates one shared helper that, when built, picks the Maize URL, header, body and
 * encryption interceptors and registers each non-null one on the AjaxHandler singleton. It then
 * forwards bridge ajax calls to that handler. Because handleAjax is an instance method,
 * registration has finished before any call is forwarded.
 */
package com.telnono.potato.dsbridge.httphandler;

import com.telnono.potato.dsbridge.CompletionHandler;

import org.json.JSONObject;

public class AjaxHandlerHelper {
    public static final int TYPE_PURE = 0;
    public static final int TYPE_MAIZE = 1;

    /**
     * Declared volatile so that a thread taking the unlocked path in getInstance sees a fully
     * built instance.
     */
    private static volatile AjaxHandlerHelper mInstance;

    private int mType = TYPE_MAIZE;
    private HeaderInterceptor mHeaderInterceptor;
    private UrlInterceptor mUrlInterceptor;
    private BodyInterceptor mBodyInterceptor;
    private EncryptBodyInterceptor mEncryptBodyInterceptor;

    private AjaxHandlerHelper() {
        // This call must come before setInterceptor, because with the fields still null nothing
        // would be registered.
        initInterceptor();
        setInterceptor();
    }

    public static AjaxHandlerHelper getInstance() {
        if (mInstance == null) {
            synchronized (AjaxHandler.class) {
                if (mInstance == null) {
                    mInstance = new AjaxHandlerHelper();
                }
            }
        }

        return mInstance;
    }

    public void handleAjax(Object data, CompletionHandler handler) {
        // data must be a JSONObject; anything else throws ClassCastException here.
        AjaxHandler.getInstance().onAjaxRequest((JSONObject) data, handler);
    }

    private void setInterceptor() {
        if (mUrlInterceptor != null) {
            AjaxHandler.getInstance().setUrlInterceptor(mUrlInterceptor);
        }

        if (mHeaderInterceptor != null) {
            AjaxHandler.getInstance().setHeaderInterceptor(mHeaderInterceptor);
        }

        if (mBodyInterceptor != null) {
            AjaxHandler.getInstance().setBodyInterceptor(mBodyInterceptor);
        }
        if (mEncryptBodyInterceptor != null) {
            AjaxHandler.getInstance().setEncryptBodyInterceptor(mEncryptBodyInterceptor);
        }
    }

    private void initInterceptor() {
        if (mType == TYPE_MAIZE) {
            mUrlInterceptor = new MaizeUrlInterceptor();
            mHeaderInterceptor = new MaizeHeaderInterceptor();
            mBodyInterceptor = new MaizeBodyInterceptor();
            mEncryptBodyInterceptor = new MaizeEncrytInterceptor();
        }
    }
}

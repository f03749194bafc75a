package com.telnono.potato.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telnono.potato.dsbridge.CompletionHandler;
import com.telnono.potato.dsbridge.OnReturnValue;
import com.telnono.util.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * WebView with a JavaScript bridge.
 * <p>
 * A page calls native methods through the interface {@link #BRIDGE_NAME}:
 * {@code _dsbridge.call("[namespace.]method", JSON.stringify({data: arg, callback: "fnName"}))}.
 * It runs {@code method(Object)} or {@code method(Object, CompletionHandler)} (annotated
 * {@link JavascriptInterface}) of the object added under that namespace with the parsed data, and
 * returns {@code {"code":0,"data":result}} as JSON ({@code code} -1 when there is no such method).
 * The CompletionHandler answers by calling {@code window[fnName](value)} in the page.
 * <p>
 * Native code calls the page's handlers, the functions in {@code window._dsHandlers}, with
 * callHandler; a handler's return value comes back through OnReturnValue.
 * <p>
 * Methods and page calls run on the main thread, since many of them touch views.
 */
public class DWebView extends WebView {
    public static final String BRIDGE_NAME = "_dsbridge";
    private static final String TAG = "DWebView";

    private final Map<String, Object> mJavascriptObjects = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(this, BRIDGE_NAME);
    }

    /**
     * Adds an object whose @JavascriptInterface methods the page may call, under a namespace
     * (null for none).
     */
    public void addJavascriptObject(Object object, String namespace) {
        mJavascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    /**
     * The script entry: runs the named method with the JSON argument and returns its result as JSON.
     */
    @JavascriptInterface
    public String call(String methodName, String argStr) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", -1);
            int dot = methodName.lastIndexOf('.');
            Object target = mJavascriptObjects.get(dot < 0 ? "" : methodName.substring(0, dot));
            String name = methodName.substring(dot + 1);
            JSONObject args = argStr == null || argStr.isEmpty() ? new JSONObject() : new JSONObject(argStr);
            Object data = args.opt("data");
            final Object arg = data == JSONObject.NULL ? null : data;
            final String callback = args.optString("callback", null);
            Method method = target == null ? null : findMethod(target.getClass(), name);
            if (method == null) {
                ret.put("message", "no method " + methodName);
                return ret.toString();
            }
            Object result = onMainThread(() -> method.getParameterTypes().length == 2
                    ? method.invoke(target, arg, new JsCompletionHandler(callback))
                    : method.invoke(target, arg));
            ret.put("code", 0);
            ret.put("data", JSONObject.wrap(result));
        } catch (Exception e) {
            Throwable cause = e;
            while (cause instanceof InvocationTargetException || cause instanceof ExecutionException) {
                cause = cause.getCause();
            }
            Logger.Companion.e(TAG, methodName + ": " + cause);
            try {
                ret.put("message", String.valueOf(cause));
            } catch (Exception ignored) {
            }
        }
        return ret.toString();
    }

    private static Method findMethod(Class<?> cls, String name) {
        Method method;
        try {
            method = cls.getMethod(name, Object.class, CompletionHandler.class);
        } catch (NoSuchMethodException e) {
            try {
                method = cls.getMethod(name, Object.class);
            } catch (NoSuchMethodException e1) {
                return null;
            }
        }
        return method.isAnnotationPresent(JavascriptInterface.class) ? method : null;
    }

    private Object onMainThread(java.util.concurrent.Callable<Object> call) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return call.call();
        }
        FutureTask<Object> task = new FutureTask<>(call);
        mMainHandler.post(task);
        return task.get();
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }

    public <T> void callHandler(String method, OnReturnValue<T> handler) {
        callHandler(method, null, handler);
    }

    /**
     * Calls window._dsHandlers[method](args...) in the page; handler gets its return value, or null
     * when the page has no such handler.
     */
    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        String script = "(function(){var h=window._dsHandlers&&window._dsHandlers[" + JSONObject.quote(method)
                + "];return typeof h=='function'?[h.apply(window," + toJson(args == null ? new Object[0] : args)
                + ")]:null})()";
        runOnMainThread(() -> evaluateJavascript(script, handler == null ? null : value -> {
            try {
                if (value != null && value.startsWith("[")) {
                    Object v = new JSONArray(value).opt(0);
                    handler.onValue((T) (v == JSONObject.NULL ? null : v));
                } else {
                    handler.onValue(null);
                }
            } catch (Exception e) {
                Logger.Companion.e(TAG, method + ": " + e);
            }
        }));
    }

    private static String toJson(Object value) {
        String array = new JSONArray().put(JSONObject.wrap(value)).toString();
        return array.substring(1, array.length() - 1);
    }

    /**
     * Answers an asynchronous call by calling the page's callback function.
     */
    private class JsCompletionHandler implements CompletionHandler<Object> {
        private final String mCallback;

        JsCompletionHandler(String callback) {
            mCallback = callback;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object progressData) {
            send(progressData, false);
        }

        private void send(Object value, boolean done) {
            if (mCallback == null) {
                return;
            }
            String fn = "window[" + JSONObject.quote(mCallback) + "]";
            String script = "(function(){var f=" + fn + ";" + (done ? "delete " + fn + ";" : "")
                    + "if(typeof f=='function'){f(" + toJson(value) + ")}})()";
            runOnMainThread(() -> evaluateJavascript(script, null));
        }
    }
}

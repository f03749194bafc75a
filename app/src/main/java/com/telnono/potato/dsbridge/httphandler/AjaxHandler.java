/*
 * Runs HTTP requests described by JSON from the web page and completes a CompletionHandler with a
 * JSON string of statusCode, statusMessage, headers and responseText. One shared instance owns one
 * OkHttpClient; optional interceptors rewrite the URL, then the header map, then the form body,
 * and finally encrypt it. onAjaxRequest checks a file cache keyed by StringUtils.md5 of the
 * request JSON, builds and signs the request, enqueues it and stores the reply when the body asks
 * for cacheRequest seconds. Each request reads the interceptor fields while it is being built, so
 * setters must run before the requests they should affect.
 */
package com.telnono.potato.dsbridge.httphandler;

import android.net.Uri;
import android.util.Base64;

import com.telnono.potato.App;
import com.telnono.potato.dsbridge.CompletionHandler;
import com.telnono.potato.module.log.Logger;
import com.telnono.potato.util.ConfigUtils;
import com.telnono.potato.util.FileUtils;
import com.telnono.potato.util.PrefUtils;
import com.telnono.util.tool.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AjaxHandler {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile AjaxHandler mInstance;

    private OkHttpClient mOkHttpClient;
    /**
     * Each interceptor field left null skips its step in onAjaxRequest.
     */
    private HeaderInterceptor mHeaderInterceptor;
    private UrlInterceptor mUrlInterceptor;
    private BodyInterceptor mBodyInterceptor;
    private EncryptBodyInterceptor mEncryptBodyInterceptor;

    private AjaxHandler() {
        mOkHttpClient = new OkHttpClient.Builder()
                .build();
    }

    public static AjaxHandler getInstance() {
        if (mInstance == null) {
            synchronized (AjaxHandler.class) {
                if (mInstance == null) {
                    mInstance = new AjaxHandler();
                }
            }
        }

        return mInstance;
    }

    public void setHeaderInterceptor(HeaderInterceptor headerInterceptor) {
        mHeaderInterceptor = headerInterceptor;
    }

    public void setUrlInterceptor(UrlInterceptor urlInterceptor) {
        mUrlInterceptor = urlInterceptor;
    }

    public void setBodyInterceptor(BodyInterceptor bodyInterceptor) {
        mBodyInterceptor = bodyInterceptor;
    }

    public void setEncryptBodyInterceptor(EncryptBodyInterceptor bodyInterceptor) {
        mEncryptBodyInterceptor = bodyInterceptor;
    }

    /**
     * Any spelling of Content-Type is stored as "content-type"; other names keep their case. If
     * headers is missing or malformed, the map keeps only the entries read before the error,
     * possibly none.
     */
    private Map<String, String> getHeaders(JSONObject specs) {
        Map<String, String> headers = new HashMap<>();
        try {
            JSONObject jsonObject = specs.getJSONObject("headers");
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                if (key.toLowerCase().equals("content-type")) {
                    headers.put("content-type", value);
                } else {
                    headers.put(key, value);
                }

                Logger.Companion.getInstance().i("Network", key + ":" + value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headers;
    }

    /**
     * Each key of the body's JSON becomes one form field. Null on a parse failure, which
     * onAjaxRequest turns into an error reply.
     */
    private FormBody getFormBody(JSONObject specs) {
        try {
            JSONObject jsonObject = new JSONObject(specs.getString("body"));
            FormBody.Builder builder = new FormBody.Builder();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.add(key, jsonObject.getString(key));
            }

            FormBody formBody = builder.build();
            return formBody;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String replaceHost(String requestURL) {
        if (requestURL.startsWith("file:///android_asset/www/")) {
            if (requestURL.contains("files/www")) {
                String prefix = "files/www";
                int index = requestURL.indexOf(prefix);
                String subUrl = requestURL.substring(index + prefix.length());
                int index1 = subUrl.indexOf("/");
                requestURL = ConfigUtils.getWebUrl() + subUrl.substring(index1);
            } else {
                requestURL = requestURL.replace("file:///android_asset/www/", "/");
                requestURL = ConfigUtils.getWebUrl() + requestURL;
            }
        }
        return requestURL;
    }

    /**
     * cacheRequest is looked up in the body first, then inside its param JSON, so
     * {"param":"{\"cacheRequest\":30}"} gives 30. A non-POST, a missing field or any JSON error
     * gives 0.
     */
    private static int getCacheTime(JSONObject spec) {
        try {
            int cacheTime = 0;

            if (spec.getString("method").equals("POST")) {
                if (spec.has("body")) {
                    JSONObject body = new JSONObject(spec.getString("body"));
                    if (body.has("cacheRequest")) {
                        cacheTime = body.getInt("cacheRequest");
                    } else if (body.has("param")) {
                        JSONObject param = new JSONObject(body.getString("param"));
                        if (param.has("cacheRequest")) {
                            cacheTime = param.getInt("cacheRequest");
                        }
                    }
                }
            }

            return cacheTime;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static boolean getFromCache(String uuid, CompletionHandler handler) {
        if (PrefUtils.isReqeustCacheExist(App.Companion.getContext(), uuid)) {
            String cacheFile = getCacheRequestFolder() + "/" + uuid;
            String json = FileUtils.readFile(cacheFile);
            // A stored reply whose text contains "code":-1 counts as absent, so the request goes
            // to the network again.
            if (json.contains("\"code\":-1")) {
                return false;
            }
            handler.complete(FileUtils.readFile(cacheFile));
            return true;
        }
        return false;
    }

    private static String getCacheRequestFolder() {
        File cacheFolder = new File(App.Companion.getContext().getExternalCacheDir() + "/request");
        if (!cacheFolder.exists()) {
            cacheFolder.mkdir();
        }
        return cacheFolder.getAbsolutePath();
    }

    public void onAjaxRequest(final JSONObject specs, final CompletionHandler handler) {
        Map<String, Object> responseData = new HashMap<>();
        // Starts at 0 so error replies report statusCode 0.
        responseData.put("statusCode", 0);

        final int cacheTime = getCacheTime(specs);
        // The key is taken before any interceptor runs, so it depends only on the spec the page
        // sent.
        final String md5 = StringUtils.md5(specs.toString());
        if (getFromCache(md5, handler)) {
            return;
        }
        try {
            String url = specs.getString("url");
            final String finalUrl = mUrlInterceptor == null
                    ? replaceHost(url) : mUrlInterceptor.urlIntercept(replaceHost(url));
            Map<String, String> headers = getHeaders(specs);
            if (mHeaderInterceptor != null) {
                headers = mHeaderInterceptor.headerIntercept(headers);
            }
            String method = specs.getString("method");


            Request.Builder requestBuilder = new Request.Builder()
                    .url(finalUrl);

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // addHeader appends, so names that differ only in case are both sent.
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
            try {
                // With no body the param part is empty; optString gives "" when param is absent. A
                // missing action joins as the text "null".
                String param = specs.has("body") ? new JSONObject(specs.getString("body")).optString("param") : "";
                requestBuilder.header("sign", com.telnono.potato.util.StringUtils.hmacMD5(
                        Uri.parse(finalUrl).getQueryParameter("action") + param, App.Companion.getInstance().appSecret));
            } catch (Exception e) {
                // no app secret yet: the request goes out unsigned
            }

            RequestBody body = null;
            // Only a POST with a body gets one. The body interceptor runs before encryption, and
            // encryption also receives the original specs.
            if ("POST".equals(method) && specs.has("body")) {
                body = getFormBody(specs);
                if (body == null) {
                    // Raised as a JSONException so the outer catch sends the error reply.
                    throw new JSONException("body is not a JSON object");
                }
                if (mBodyInterceptor != null) {
                    body = mBodyInterceptor.bodyIntercept(body);
                }

                if (mEncryptBodyInterceptor != null) {
                    body = mEncryptBodyInterceptor.encryptBody(specs, body);
                }
            }

            // If an interceptor returns null the request goes out without a body, which OkHttp
            // sends as GET.
            if (body != null) {
                requestBuilder.post(body);
            }

            // Callbacks run on OkHttp's thread; request and reply are logged only when
            // ConfigUtils.isDebug is true.
            mOkHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    responseData.put("responseText", e.getMessage());
                    String json = new JSONObject(responseData).toString();

                    if (ConfigUtils.isDebug()) {
                        Logger.Companion.getInstance().i("Network", "request url ==> " + finalUrl + (specs.has("body") ? specs.optString("body") : ""));
                        Logger.Companion.getInstance().i("Network", "response ==> " + e.getMessage());
                    }

                    handler.complete(json);
                }

                public void onResponse(Call call, Response response) throws IOException {
                    // Headers and status are recorded before the body is read.
                    responseData.put("headers", response.headers().toMultimap());
                    responseData.put("statusCode", response.code());
                    responseData.put("statusMessage", response.message());
                    // Stream replies are Base64-encoded so binary data fits in the JSON text.
                    String rspBody = "stream".equals(specs.optString("responseType"))
                            ? Base64.encodeToString(response.body().bytes(), Base64.DEFAULT) : response.body().string();
                    responseData.put("responseText", rspBody);

                    String json = new JSONObject(responseData).toString();
                    if (ConfigUtils.isDebug()) {
                        Logger.Companion.getInstance().i("Network", "request url ==> " + finalUrl + (specs.has("body") ? specs.optString("body") : ""));
                        Logger.Companion.getInstance().i("Network", "response ==> " + rspBody);
                    }

                    if (cacheTime > 0) {
                        FileUtils.writeFile(getCacheRequestFolder() + "/" + md5, json);
                        // 1000L keeps the product in long: 3600 seconds gives now + 3600000 ms.
                        PrefUtils.setRequestCacheTime(App.Companion.getContext(), md5, System.currentTimeMillis() + cacheTime * 1000L);
                    }
                    handler.complete(json);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            // A missing url or method, or a body that is not JSON, ends here, and the page gets
            // statusCode 0 with the message.
            responseData.put("responseText", e.getMessage());
            handler.complete(new JSONObject(responseData).toString());
        }
    }
}

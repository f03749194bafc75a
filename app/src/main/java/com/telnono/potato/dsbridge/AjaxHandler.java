/*
 * Runs an HTTP request described by a JSON object from the web side of the JS bridge and hands the
 * result to CompletionHandler as a JSON string with statusCode, statusMessage, headers and
 * responseText. onAjaxRequest first checks a file cache keyed by StringUtils.md5 of the request
 * JSON, then moves asset URLs onto the configured web host, copies headers, adds clientId and sign
 * headers, builds the body and enqueues the call on a client derived from the shared static
 * OkHttpClient. Replies are cached when the body asks for cacheRequest seconds. Failures before or
 * during the call still complete the handler, with statusCode 0.
 */
package com.telnono.potato.dsbridge;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.telnono.potato.App;
import com.telnono.potato.util.AesUtils;
import com.telnono.potato.util.ConfigUtils;
import com.telnono.potato.util.FileUtils;
import com.telnono.potato.util.PrefUtils;
import com.telnono.util.logger.Logger;
import com.telnono.util.tool.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AjaxHandler {

    /**
     * Built on first use by getHttpCline and kept as the base for every per-request client.
     */
    private static OkHttpClient mOkHttpClient;

    /**
     * 获取httpclient实例
     */
    public static OkHttpClient getHttpCline() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .build();
        }
        return mOkHttpClient;
    }

    /**
     * Returns the number of seconds to cache, taken from cacheRequest in the body of a POST; any
     * other method, a missing field or a JSON error gives 0. A body of {"cacheRequest":60} gives
     * 60.
     */
    private static int getCacheTime(JSONObject request) {
        int time = 0;
        try {
            if (request.getString("method").equals("POST") && request.has("body")) {
                JSONObject params = new JSONObject(request.getString("body"));
                if (params.has("cacheRequest")) {
                    time = params.getInt("cacheRequest");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * When PrefUtils reports an entry for this key, the stored reply string is passed to the
     * handler as is and no network call is made.
     */
    private static boolean getFromCache(String md5, CompletionHandler handler) {
        if (PrefUtils.isReqeustCacheExist(App.Companion.getContext(), md5)) {
            String text = FileUtils.readFile(getCacheRequestFolder() + "/" + md5);
            handler.complete(text);
            return true;
        }
        return false;
    }

    private static String getCacheRequestFolder() {
        // mkdir makes only the last folder, under the app's external cache directory.
        File folder = new File(App.Companion.getContext().getExternalCacheDir() + "/request");
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder.getAbsolutePath();
    }

    /**
     * Keeps what follows the first "APPREQUEST" and puts the web host before it, so
     * ".../www/APPREQUEST/api?x" becomes host + "/api?x"; with no marker, parts[1] throws and the
     * URL is returned unchanged.
     */
    private static String replaceHost(String url) {
        try {
            String[] parts = url.split("APPREQUEST");
            String newUrl = ConfigUtils.getWebUrl() + parts[1];
            return newUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    public static void onAjaxRequest(JSONObject request, CompletionHandler handler) {

        // The key is the hash of the whole request text, so a change in any field makes a
        // different cache entry.
        int cacheTime = getCacheTime(request);
        String md5 = StringUtils.md5(request.toString());
        if (getFromCache(md5, handler)) {
            return;
        }

        final Map responseData = new HashMap<>();
        boolean isEncode = false;
        // Starts at 0 so every error path reports statusCode 0.
        responseData.put("statusCode", 0);
        try {
            // throws when the request has no timeout; the timeout (milliseconds) bounds the whole call
            int timeout = request.getInt("timeout");

            // newBuilder shares the base client's connection pool and dispatcher and only sets
            // this request's whole-call timeout.
            OkHttpClient client = getHttpCline().newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build();

            String type = request.optString("responseType", null);
            // Stream replies are Base64-encoded in onResponse so binary data fits in the JSON
            // text.
            if (type != null && type.equals("stream")) {
                isEncode = true;
            }

            Request.Builder builder = new Request.Builder();

            String url = request.getString("url");
            if (url.startsWith("file:///android_asset/www/")) {
                url = replaceHost(url);
            }

            if (url.contains("files/www")){
                // The 9 skips "files/www", and everything up to the next "/" is dropped:
                // ".../files/www123/api/x" becomes host + "/api/x". With no "/" after it,
                // substring(-1) throws and the outer catch answers.
                String newUrl = url.substring(url.indexOf("files/www") + 9);
                int index = newUrl.indexOf("/");
                newUrl = newUrl.substring(index);
                url = ConfigUtils.getWebUrl() + newUrl;
            }

            Logger.Companion.i("Network", url);
            builder.url(url);

            String contentType = "";
            JSONObject headers = request.getJSONObject("headers");
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = headers.getString(key);
                String akey = key.toLowerCase();
                // Cookie headers from the page are left out of the request.
                if (akey.equals("cookie")) {
                    continue;
                }
                if (akey.equals("content-type")) {
                    // Remembered as the media type for a body sent from "data".
                    contentType = value;
                }

                // header replaces any earlier value of the same name, so the last key wins.
                builder.header(key, value);
                Logger.Companion.i("Network", key + ":" + value);
            }

            builder.header("clientId", PrefUtils.getDeviceId(App.Companion.getContext()));
            Logger.Companion.i("Network", "clientId:" + PrefUtils.getDeviceId(App.Companion.getContext()));
            // A missing body reads as "{}", so params is empty; a body that is not a JSON object
            // throws to the outer catch.
            JSONObject params = new JSONObject(request.optString("body", "{}"));
            String fullParams = "";
            if (params.has("param")){
                fullParams = params.getString("param");
            }
            // The action query parameter may be absent; Java then joins the text "null" into the
            // sign input.
            String action = Uri.parse(url).getQueryParameter("action");

            String content = null;
            // For /api/enc URLs, action and param are encrypted with AesUtils using appSecret,
            // stored in the request as "data" and sent as a text/plain body.
            if (url.contains("/api/enc")){
                JSONObject contentObject = new JSONObject();
                contentObject.put("action", action);
                contentObject.put("param", fullParams);
                content = AesUtils.aesEncrypt(contentObject.toString(), "UTF-8", "AES", App.Companion.getInstance().appSecret, "");
                request.put("data", content);
            }


            // Every request, GETs included, carries sign: hmacMD5 of action plus param, keyed with
            // appSecret.
            builder.header("sign", com.telnono.potato.util.StringUtils.hmacMD5(action + fullParams, App.Companion.getInstance().appSecret));
            // Only POST gets a body; any other method goes out with none, which OkHttp's builder
            // sends as GET.
            if (request.getString("method").equals("POST")) {
                if (content != null) {
                    builder.post(RequestBody.create(MediaType.parse("text/plain"), content));
                } else if (request.has("data")) {
                    JSONObject data = new JSONObject(request.getString("data"));
                    builder.post(RequestBody.create(MediaType.parse(contentType), data.toString()));
                } else if (request.has("body")) {
                    FormBody.Builder body = new FormBody.Builder();

                    Logger.Companion.i("Network", "params: " + params.toString());
                    if (!TextUtils.isEmpty(fullParams)){
                        // param is parsed and re-serialised, so it must be a JSON object;
                        // {"param":"{\"a\":1}","x":"2"} becomes the form fields param={"a":1} and
                        // x=2.
                        params.put("param", new JSONObject(fullParams).toString());
                    }
                    Iterator<String> iterator = params.keys();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        body.add(key, params.getString(key));
                    }
                    builder.post(body.build());
                }
            }

            // A final copy so the anonymous callback can read it.
            boolean finalEncode = isEncode;
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On a network failure statusCode stays 0 and responseText holds the exception
                    // message.
                    responseData.put("responseText", e.getMessage());
                    handler.complete(new JSONObject(responseData).toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Base64.DEFAULT breaks its output into lines, so the page must decode it with
                    // line breaks allowed.
                    String text = finalEncode ? Base64.encodeToString(response.body().bytes(), Base64.DEFAULT) : response.body().string();
                    Logger.Companion.i("Network", "response: " + text);
                    responseData.put("responseText", text);
                    responseData.put("statusCode", response.code());

                    responseData.put("statusMessage", response.message());
                    // toMultimap keeps repeated header names as lists of values.
                    Map<String, List<String>> headersMap = response.headers().toMultimap();
                    responseData.put("headers", headersMap);

                    String responseText = new JSONObject(responseData).toString();
                    // The full reply JSON is stored with an expiry of now plus cacheTime seconds
                    // in milliseconds: 60 gives now + 60000.
                    if (cacheTime > 0) {
                        FileUtils.writeFile(getCacheRequestFolder() + "/" + md5, responseText);
                        PrefUtils.setRequestCacheTime(App.Companion.getContext(), md5, System.currentTimeMillis() + cacheTime * 1000);
                    }
                    handler.complete(responseText);
                }
            });
        } catch (Exception e) {
            // A missing timeout, url or headers, or bad JSON, lands here, so the page still gets
            // an answer with statusCode 0 and the message.
            responseData.put("responseText", e.getMessage());
            handler.complete(new JSONObject(responseData).toString());
        }
    }
}

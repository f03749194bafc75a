/*
 * For a URL containing /api/enc whose spec has a body, replaces the body with AES-encrypted JSON
 * holding the action and the param, sent as text/plain. Any other URL returns the original body,
 * and so does any exception.
 */
package com.telnono.potato.dsbridge.httphandler;

import android.net.Uri;
import android.text.TextUtils;

import com.telnono.potato.App;
import com.telnono.potato.util.AesUtils;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MaizeEncrytInterceptor implements EncryptBodyInterceptor {

    private boolean isEncryt(String url) {
        if (!url.contains("/api/enc"))
            return false;
        return true;
    }

    @Override
    public RequestBody encryptBody(JSONObject specs, RequestBody body) {
        try {
            // getString throws when the spec has no url, which ends in the catch and returns body
            // unchanged.
            String url = specs.getString("url");
            if (isEncryt(url) && specs.has("body")) {
                // The spec's body is itself a JSON string; param stays empty when absent.
                JSONObject bodyObject = new JSONObject(specs.getString("body"));
                String params = "";
                if (bodyObject.has("param")) {
                    params = bodyObject.getString("param");
                }
                // The action is taken from the query string first, then from the form fields, then
                // from the spec body; ...?action=list gives list.
                String action = Uri.parse(url).getQueryParameter("action");
                if (TextUtils.isEmpty(action) && body instanceof FormBody) {
                    FormBody formBody = (FormBody) body;
                    // There is no break, so when action repeats, the last value wins.
                    for (int i = 0; i < formBody.size(); i++) {
                        String name = formBody.name(i);
                        if (name.equals("action")) {
                            action = formBody.value(i);
                        }
                    }
                }
                // the body interceptor may have turned the form into a plain body: the action is in the spec's body too
                if (TextUtils.isEmpty(action)) {
                    action = bodyObject.optString("action", null);
                }

                JSONObject dataJson = new JSONObject();
                // If every lookup fails, action is null and put removes the key, so only param
                // gets encrypted.
                dataJson.put("action", action);
                dataJson.put("param", params);

                String jsonStr = AesUtils.aesEncrypt(dataJson.toString(), "UTF-8", "AES", App.Companion.getInstance().appSecret, "");

                MediaType mediaType = MediaType.parse("text/plain");
                RequestBody requestBody = RequestBody.create(mediaType, jsonStr);
                return requestBody;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
}

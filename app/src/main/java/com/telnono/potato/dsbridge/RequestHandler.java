/*
 * Converts JSON between the page's request format and the websocket's. parseParams turns {url,
 * data, key} into {url, params, request_id}, and packResponse turns {response, request_id} back
 * into {response, key}, so the key and request_id fields carry the same value and tie a reply to
 * its request. Both log JSON errors and return "" instead of throwing.
 */
package com.telnono.potato.dsbridge;

import com.telnono.potato.util.ConfigUtils;
import com.telnono.util.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {

    public static String parseParams(String message) {
        String ret = "";
        try {
            JSONObject jsonObject = new JSONObject(message);
            JSONObject params = new JSONObject();
            // The relative url is joined to the configured web URL with one "/", so "user/list"
            // becomes the web URL followed by "/user/list".
            params.put("url", ConfigUtils.getWebUrl() + "/" + jsonObject.get("url"));
            params.put("params", jsonObject.get("data"));
            params.put("request_id", jsonObject.get("key"));
            ret = params.toString();
        } catch (JSONException e) {
            Logger.Companion.e("Network", e.getMessage());
        }
        return ret;
    }

    /**
     * A reply missing "response" or "request_id" fails in get and yields "".
     */
    public static String packResponse(String response) {
        String ret = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject requestData = new JSONObject();
            requestData.put("response", jsonObject.get("response"));
            requestData.put("key", jsonObject.get("request_id"));
            ret = requestData.toString();
        } catch (JSONException e) {
            Logger.Companion.e("Network", e.getMessage());
        }
        return ret;
    }
}

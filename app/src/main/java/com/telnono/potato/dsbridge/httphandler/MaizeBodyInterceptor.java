/*
 * Turns a FormBody into a plain url-encoded string body with a utf-8 content type; any other body
 * is returned as it is.
 */
package com.telnono.potato.dsbridge.httphandler;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MaizeBodyInterceptor implements BodyInterceptor {
    public static final MediaType FORM_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    @Override
    public RequestBody bodyIntercept(RequestBody body) {
        if (body instanceof FormBody) {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < ((FormBody) body).size(); i++) {
                // The names and values are already encoded, so nothing is encoded twice; the
                // fields a=1 and b=2 give a=1&b=2&.
                stringBuffer.append(((FormBody) body).encodedName(i) + "=" + ((FormBody) body).encodedValue(i) + "&");
            }
            String temp = stringBuffer.toString();
            // Strips the last separator; an empty form leaves an empty string.
            if (temp.endsWith("&")) {
                temp = temp.substring(0, temp.length() - 1);
            }

            body = RequestBody.create(FORM_CONTENT_TYPE, temp);
        }
        return body;
    }
}

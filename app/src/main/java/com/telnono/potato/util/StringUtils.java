/*
 * Two independent string helpers with no shared state. One computes a keyed MD5 MAC over text. The
 * other reverses a Base64 wrapper around gzip data to get UTF-8 text back.
 */
package com.telnono.potato.util;

import android.text.TextUtils;
import android.util.Base64;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {

    /**
     * Lower-case hex HMAC-MD5 of data (UTF-8) under key.
     */
    public static String hmacMD5(String data, String key) {
        // Any failure is rethrown unchecked, so callers never handle a checked exception. This
        // includes a missing algorithm, a rejected key, or a null key or data hitting getBytes.
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return com.telnono.util.tool.StringUtils.toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Function parameters arrive gzip-compressed, then Base64-encoded; "" when the text is empty
     * or not in that form.
     */
    public static String uncompress(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Base64.decode throws IllegalArgumentException on malformed input. The GZIPInputStream
        // constructor throws an IOException when the bytes lack a gzip header. Both end in the
        // catch below and give "".
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until end of stream, so a 10000-byte payload arrives as
            // 4096, 4096 and 1808 bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }
}

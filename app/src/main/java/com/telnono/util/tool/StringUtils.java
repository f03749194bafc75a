/*
 * Small string helpers: hash text to a lower-case hex MD5 digest, check that a name has the shape
 * of a dotted Java package name, and write bytes as two hex digits each.
 */
package com.telnono.util.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * The trailing group must repeat at least once, so "com.telnono" and "a_1.b2" match, while
     * "app", "com..x" and "1com.x" do not.
     */
    private static final Pattern PACKAGE_NAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$");

    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            // The text is encoded as UTF-8 before hashing, so the same characters always give the
            // same digest; a null text throws NullPointerException here.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this is reported as an unchecked
            // state error rather than a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A Java package name: two or more dot-separated segments, each starting with a letter.
     */
    public static boolean isValidPackageName(String name) {
        return name != null && PACKAGE_NAME.matcher(name).matches();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into an int from 0 to 255, so each byte is always two
            // digits: -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

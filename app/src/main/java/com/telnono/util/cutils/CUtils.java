/*
 * Loads the native cutils library once, when the class initializes, and exposes its two native
 * methods.
 */
package com.telnono.util.cutils;

import android.app.Application;

public class CUtils {

    static {
        System.loadLibrary("cutils");
    }

    public static native String getKey();
    public static native void checkSign(Application application);
}

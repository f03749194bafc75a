package com.telnono.potato.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Callers run on the JavaScript bridge thread as well, so the toast is always posted to the
     * main thread.
     */
    public static void showToast(Context context, String msg) {
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show());
    }
}

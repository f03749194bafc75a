package com.telnono.potato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.telnono.potato.module.hotupdate.FunctionHelper;
import com.telnono.potato.util.PrefUtils;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** Input for the app's tests: an online function list, manifest settings, and waiting on the main looper. */
public final class TestInput {
    private TestInput() {
    }

    /**
     * Stores the function list {code, params JSON, code, params JSON, ...} as the backend sends it
     * (params gzip, then Base64) and has FunctionHelper read it.
     */
    public static void functions(Object... codesAndParams) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < codesAndParams.length; i += 2) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(((String) codesAndParams[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
            json.append(i == 0 ? "" : ",").append("{\"fun_code\":").append(codesAndParams[i])
                    .append(",\"android_use\":1,\"is_use\":1,\"setting_param_content\":\"")
                    .append(Base64.getEncoder().encodeToString(out.toByteArray())).append("\"}");
        }
        Context ctx = App.Companion.getContext();
        File file = new File(ctx.getFilesDir(), "function_test.json");
        Files.write(file.toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        PrefUtils.setAppFunctionFile(ctx, file.getAbsolutePath());
        // what FunctionHelper.read does, on this thread (its handler may hold an earlier test's main looper)
        FunctionHelper helper = FunctionHelper.Companion.getInstance();
        ((SparseArray<?>) ReflectionHelpers.getField(helper, "mFunList")).clear();
        ((SparseArray<?>) ReflectionHelpers.getField(helper, "mFunParamList")).clear();
        helper.syncRead();
    }

    /** Sets a manifest meta-data value (the app reads its settings there). */
    public static void meta(String key, String value) {
        Context ctx = App.Companion.getContext();
        ApplicationInfo info = shadowOf(ctx.getPackageManager())
                .getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString(key, value);
    }

    /** Runs the main looper until the condition holds (work of other threads posts there). */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

/*
 * Drives HotUpdate against BackendServer, which is started on a free port. Each test builds a
 * HotUpdateInfo from JSON, hands it to the shared HotUpdate instance and blocks until syncUpdate's
 * listener answers. It then checks the www folder and launch page that PrefUtils holds. The first
 * test also checks that deleteUnuseResource removes the old www folder and that FunctionHelper
 * reads back the parameters carried in funList. The second checks that a successful update moves
 * from www_new back to www, and that a failed download leaves the stored folder alone.
 */
package com.telnono.potato.module.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.telnono.potato.App;
import com.telnono.potato.data.model.ComplianceBean;
import com.telnono.potato.data.model.HotUpdateInfo;
import com.telnono.potato.util.PrefUtils;
import com.telnono.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    /**
     * Runs after every test, a failing one included, so a server started by one test is not left
     * listening into the next.
     */
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Turns the asynchronous update into a blocking call. It returns true only when onSuccess
     * fires and false on onError. The one-element array lets the anonymous listener hand its
     * result back to this method.
     */
    private static boolean sync(HotUpdateInfo info) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] ok = new boolean[1];
        // The info is set on the singleton first, since syncUpdate takes no info argument of its
        // own.
        HotUpdate.Companion.getInstance().setHotUpdateInfo(info);
        HotUpdate.Companion.getInstance().syncUpdate(true, new HotUpdate.OnDownloadListener() {
            public void onProgress(int progress) {
            }

            public void onSuccess() {
                ok[0] = true;
                done.countDown();
            }

            public void onError() {
                done.countDown();
            }
        });
        // await returns false on timeout, and the assertion turns that into a failure instead of a
        // hang.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return ok[0];
    }

    /**
     * funList is spliced into the JSON text raw, so it must already be a JSON array literal such
     * as "[]". The other fields are fixed for every test.
     */
    private static HotUpdateInfo info(String zipUrl, String funList) {
        return new Gson().fromJson("{\"app_package_type\":2,\"app_package_resource\":\"" + zipUrl
                + "\",\"index_path\":\"gbapp/webroot/index/index.html\",\"version_status\":0,\"funList\":"
                + funList + "}", HotUpdateInfo.class);
    }

    @Test
    public void forcedUpdateStoresFunctionsDownloadsUnzipsAndSwitchesFolder() throws Exception {
        // start(0) returns the bound port, which goes into the package URL.
        String url = "http://127.0.0.1:" + BackendServer.start(0) + "/app_api/www.zip";
        // The function parameters are given gzip-compressed and Base64-encoded, and the read-back
        // at the end expects userUrl to come out of them.
        String params = gzipBase64("{\"userUrl\":\"http://host/user.html\",\"privacyUrl\":\"\"}");
        HotUpdateInfo info = info(url, "[{\"fun_code\":21,\"android_use\":1,\"is_use\":1,\"setting_param_content\":\""
                + params + "\"}]");
        Context ctx = App.Companion.getContext();
        // A file in the current www folder gives deleteUnuseResource something to remove once the
        // switch to www_new has happened.
        File stale = new File(ctx.getFilesDir(), "www/old.html");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        assertTrue(sync(info));

        String newFolder = ctx.getFilesDir().getAbsolutePath() + "/www_new/";
        assertEquals("file:" + newFolder, PrefUtils.getWwwFolder(ctx));
        assertEquals(url, PrefUtils.getLaunchHtml(ctx));
        assertTrue(new File(newFolder, "gbapp/webroot/index/index.html").isFile());
        // Called only after the folder switched, so it must delete the www folder no longer in use
        // and keep www_new.
        HotUpdate.Companion.getInstance().deleteUnuseResource();
        assertFalse(stale.getParentFile().exists());

        // syncRead loads the stored functions before the lookup. The entry stored with fun_code 21
        // is the one read back under FUN_COMPLIANCE and decoded into ComplianceBean.
        FunctionHelper.Companion.getInstance().syncRead();
        ComplianceBean compliance = FunctionHelper.Companion.getInstance().getOnlineFunParam(FunctionHelper.FUN_COMPLIANCE, ComplianceBean.class);
        assertEquals("http://host/user.html", compliance.getUserUrl());
    }

    @Test
    public void nextUpdateSwitchesBackAndAPackageTheBackendLacksKeepsTheFolder() throws Exception {
        int port = BackendServer.start(0);
        Context ctx = App.Companion.getContext();
        String www = "file:" + ctx.getFilesDir().getAbsolutePath() + "/www/";
        PrefUtils.setWwwFolder(ctx, "file:" + ctx.getFilesDir().getAbsolutePath() + "/www_new/");
        assertTrue(sync(info("http://127.0.0.1:" + port + "/app_api/www.zip", "[]")));
        assertEquals(www, PrefUtils.getWwwFolder(ctx));

        assertFalse(sync(info("http://127.0.0.1:" + port + "/app_api/missing.zip", "[]")));
        assertEquals(www, PrefUtils.getWwwFolder(ctx));
    }

    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

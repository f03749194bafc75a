package com.telnono.potato.module.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telnono.potato.App;
import com.telnono.potato.data.model.ComplianceBean;
import com.telnono.potato.data.model.HotUpdateInfo;
import com.telnono.potato.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    @Test
    public void forcedUpdateStoresFunctionsDownloadsUnzipsAndSwitchesFolder() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("gbapp/webroot/index/index.html"));
            zos.write("<html>v2</html>".getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/www.zip", ex -> {
            ex.sendResponseHeaders(200, zip.size());
            ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/www.zip";
        String params = gzipBase64("{\"userUrl\":\"http://host/user.html\",\"privacyUrl\":\"\"}");
        HotUpdateInfo info = new Gson().fromJson("{\"app_package_type\":2,\"app_package_resource\":\"" + url
                + "\",\"index_path\":\"gbapp/webroot/index/index.html\",\"version_status\":0,\"funList\":"
                + "[{\"fun_code\":21,\"android_use\":1,\"is_use\":1,\"setting_param_content\":\"" + params + "\"}]}",
                HotUpdateInfo.class);
        Context ctx = App.Companion.getContext();
        File stale = new File(ctx.getFilesDir(), "www/old.html");
        stale.getParentFile().mkdirs();
        stale.createNewFile();

        CountDownLatch done = new CountDownLatch(1);
        boolean[] ok = new boolean[1];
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
        assertTrue(done.await(20, TimeUnit.SECONDS));
        server.stop(0);
        assertTrue(ok[0]);

        String newFolder = ctx.getFilesDir().getAbsolutePath() + "/www_new/";
        assertEquals("file:" + newFolder, PrefUtils.getWwwFolder(ctx));
        assertEquals(url, PrefUtils.getLaunchHtml(ctx));
        assertTrue(new File(newFolder, "gbapp/webroot/index/index.html").isFile());
        HotUpdate.Companion.getInstance().deleteUnuseResource();
        assertFalse(stale.getParentFile().exists());

        FunctionHelper.Companion.getInstance().syncRead();
        ComplianceBean compliance = FunctionHelper.Companion.getInstance().getOnlineFunParam(21, ComplianceBean.class);
        assertEquals("http://host/user.html", compliance.getUserUrl());
    }

    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

/*
 * Tests the APK upgrade against BackendServer, whose checkVersion reports release 1.0.1. The
 * installed versionCode is set through the package manager shadow to choose the outcome: 10000
 * gets a download offer and 10001 is told it is up to date. Confirming the offer queues a
 * DownloadManager request. The test then writes the target file, marks the request successful and
 * sends a change notice on the downloads URI. That must lead to an install intent through the
 * app's FileProvider, or to an error toast when the file is absent. Other tests cover a forced
 * release that is not newer, a backend that stops answering, and the About screen's version label.
 */
package com.telnono.util.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.telnono.potato.TestInput;
import com.telnono.potato.module.home.AboutActivity;
import com.telnono.potato.module.home.IndexActivity;
import com.telnono.stubs.backend.BackendServer;
import com.telnono.util.upgrade.impl.DefaultUpgradeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** APK upgrade against the backend stand-in's checkVersion (it holds version 1.0.1), and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backend base URL for the current test, ending in /app_api/ and set afresh before each test.
     */
    private String serverUrl;

    @Before
    public void startBackend() throws Exception {
        serverUrl = "http://127.0.0.1:" + BackendServer.start(0) + "/app_api/";
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
        // FileProvider keeps each authority's roots (this test's folders) in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Overrides the versionCode Robolectric reports for this app, which the upgrade check compares
     * with the backend's release.
     */
    private void installedVersion(int versionCode) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        installedVersion(10000);
        // IndexActivity checks for upgrades at the SERVER_URL meta value, so that value is set
        // before the activity is built.
        TestInput.meta("SERVER_URL", serverUrl);
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The check answers asynchronously, so the test polls until the dialog exists.
        TestInput.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1. 修复已知问题\n2. 提升稳定性", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(app.getString(R.string.download), ((TextView) dialog.findViewById(R.id.btn_confirm)).getText().toString());
        // The cancel button is visible, so this offer can be declined.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());

        dialog.findViewById(R.id.btn_confirm).performClick();
        // Confirm dismisses the dialog and queues exactly one download.
        assertFalse(dialog.isShowing());
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        // Request ids are not known in advance, so the loop scans upward from 0 to the first id
        // holding a request. The count of 1 above guarantees one exists.
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(serverUrl + "files/potato-1.0.1.apk", request.getUri().toString());
        // The download goes to the external cache's apk folder as v1.0.1.download. After success,
        // v1.0.1.apk must exist beside it.
        File target = new File(app.getExternalCacheDir(), "apk/v1.0.1.download");
        assertEquals(Uri.fromFile(target), request.getDestination());

        Files.write(target.toPath(), new byte[]{'P', 'K'}); // what the download manager fetched
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        // The install intent is ACTION_VIEW with the APK MIME type and a content URI from the
        // app's .fileProvider authority.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(app.getPackageName() + ".fileProvider", install.getData().getAuthority());
        assertTrue(new File(app.getExternalCacheDir(), "apk/v1.0.1.apk").isFile());
        assertFalse(activity.isFinishing());
    }

    /** Keeps the cursors that the download manager hands out. */
    @Implements(DownloadManager.class)
    public static class KeptCursors extends ShadowDownloadManager {
        /**
         * Static, and never cleared, so it holds every cursor queried while this shadow is active
         * for the test that configures it.
         */
        static final List<Cursor> cursors = new ArrayList<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Delegates to the usual shadow and only records the cursor, so each can later be
            // checked with isClosed.
            Cursor cursor = super.query(query);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    @Config(shadows = KeptCursors.class)
    public void aDownloadDoneWithoutItsFileIsReportedAndItsQueriesAreClosed() throws Exception {
        installedVersion(10000);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String url = serverUrl + "api?action=com.telnono.ControlCenter.AppDistributeVersion.checkVersion";
        // The same Upgrade flow runs from the About screen with an explicit checkVersion URL.
        new Upgrade(activity, new DefaultUpgradeHandler(activity, url)).check();
        TestInput.until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        // Success is reported, but no file was written to the target, so the upgrade code must
        // answer with download_error.
        shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the download manager's change notices come on a binder thread
        Thread notice = new Thread(() -> app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null));
        notice.start();
        // join ensures the notice has been sent before the toast is polled for.
        notice.join();
        TestInput.until(() -> app.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
        // A non-empty list proves the completion path queried the download manager, and every
        // cursor it got must be closed even on this error path.
        assertFalse(KeptCursors.cursors.isEmpty());
        for (Cursor cursor : KeptCursors.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aForcedReleaseNotNewerThanTheInstallForcesNothing() throws Exception {
        installedVersion(10000);
        // A forced 1.0.0, not newer than the installed code 10000, and a normal 1.0.1. The handler
        // must pick 1.0.1 as NORMAL instead of letting the older entry's is_forced apply.
        byte[] list = ("{\"data\":[{\"version_number\":\"1.0.0\",\"is_forced\":1},"
                + "{\"version_number\":\"1.0.1\",\"is_forced\":0}]}").getBytes(StandardCharsets.UTF_8);
        // A JDK HttpServer on a free port answers this list for any path, independent of
        // BackendServer's data.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, list.length);
            ex.getResponseBody().write(list);
            ex.close();
        });
        server.start();
        try {
            // call() runs the check directly on the test thread and returns the chosen upgrade.
            IUpgrade upgrade = new DefaultUpgradeHandler(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/").call();
            assertEquals("1.0.1", upgrade.getVersionName());
            assertEquals(UpgradeType.NORMAL, upgrade.getType());
        } finally {
            // stop(0) in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void latestVersionIsSaidToBeLatest() {
        installedVersion(10001);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String url = serverUrl + "api?action=com.telnono.ControlCenter.AppDistributeVersion.checkVersion";
        new Upgrade(activity, new DefaultUpgradeHandler(activity, url)).check();
        TestInput.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.upgrade_latest), ShadowToast.getTextOfLatestToast());
        // When already up to date, no dialog may have been shown.
        assertEquals(null, ShadowDialog.getLatestDialog());

        BackendServer.stop(); // no answer is no news of a release
        // With nothing listening, the check ends in upgrade_failed, not upgrade_latest.
        new Upgrade(activity, new DefaultUpgradeHandler(activity, url)).check();
        TestInput.until(() -> app.getString(R.string.upgrade_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Without installedVersion, the app's own versionName is shown with a leading v.
        assertEquals("v1.0.0", ((TextView) activity.findViewById(com.telnono.potato.R.id.tv_version)).getText().toString());
    }
}

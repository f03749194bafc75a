/*
 * Exercises BaseWebFragment as hosted by JumpActivity, started on a loopback home URL with
 * whatever online functions a test passes to start. start stores the activity, its WebView and the
 * WebView's shadow in fields, so each call replaces them and later assertions see the newest
 * screen. Tests call WebViewClient, JavaScript-interface and download-listener callbacks directly
 * and inspect what the shadow recorded. The download test also runs the backend stub on a free
 * port, and the stub is stopped after every test.
 */
package com.telnono.potato.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telnono.potato.R;
import com.telnono.potato.TestInput;
import com.telnono.stubs.backend.BackendServer;
import com.telnono.util.picturepreview.PictureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** The web screen (BaseWebFragment in JumpActivity): refresh, injection, image preview, single window, ads, downloads. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private static final String HOME = "http://127.0.0.1/home.html";
    private JumpActivity activity;
    private WebView webView;
    private ShadowWebView web;

    /**
     * Passes the functions to TestInput as given, each number followed by its JSON; a test may
     * pass none.
     */
    private BaseWebFragment start(Object... functions) throws Exception {
        TestInput.functions(functions);
        activity = Robolectric.buildActivity(JumpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JumpActivity.class).putExtra("url", HOME)).setup().get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        return (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_web);
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /**
     * A minimal sub-resource GET request for shouldInterceptRequest; only getUrl carries data, and
     * the headers are null.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Returns an empty array while the file cannot be read, so the download poll keeps waiting
     * instead of throwing.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    public void backAsksThePageFirstAndGoesBackOnceWhenItDoesNotTakeIt() throws Exception {
        start();
        web.setCanGoBack(true);
        // The fragment first asks the page's onBackPressed handler through evaluateJavascript.
        // "[true]" means the page took the press, while "[false]" and "null" mean it did not, so
        // two of the three presses go back and the activity stays open.
        for (String answer : new String[]{"[true]", "[false]", "null"}) { // taken, not taken, no handler
            activity.onBackPressed();
            assertTrue(web.getLastEvaluatedJavascript().contains("_dsHandlers[\"onBackPressed\"]"));
            // Answers the script callback by hand, as a real WebView would.
            web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        // Function 6 with isRefresh 1 enables swipe refresh.
        start(6, "{\"isRefresh\":1}");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.srl_refresh);
        assertTrue(refresh.isEnabled());
        // The listener is read from SwipeRefreshLayout's private mListener field to trigger a
        // refresh without a gesture. The spinner must be off again after the reload.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        assertEquals(1, web.getReloadInvocations());
        assertFalse(refresh.isRefreshing());

        // A second start replaces the fields; isRefresh 0 disables the layout.
        start(6, "{\"isRefresh\":0}");
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.srl_refresh)).isEnabled());
    }

    @Test
    public void finishedPageGetsTheScriptStyleAndImageHookThatOpensThePreview() throws Exception {
        // Sets functions 10 (script), 4 (style link) and 9 (image click with a 40 by 30 minimum,
        // the save icon on and direction 2) together.
        BaseWebFragment fragment = start(10, "{\"jsType\":2,\"jsContent\":\"window.injected=1\"}",
                4, "{\"cssType\":1,\"cssLink\":\"http://127.0.0.1/app.css\"}",
                9, "{\"clickImg\":1,\"imgMinWidth\":40,\"imgMinHight\":30,\"saveAlbum\":1,\"screenDirection\":2}");
        // Finishing the page loads the image hook as a javascript URL that applies the size limits
        // and calls the imagelistener bridge.
        web.getWebViewClient().onPageFinished(webView, HOME);
        String hook = web.getLastLoadedUrl();
        assertTrue(hook, hook.startsWith("javascript:") && hook.contains("objs[j].width>40&&objs[j].height>30")
                && hook.contains("window.imagelistener.openImage(this.src,imgUrl)"));
        // Script and style injection are called directly on mIndexExt; jsType 2 loads jsContent as
        // a javascript URL.
        fragment.mIndexExt.injectFunJs();
        assertEquals("javascript:window.injected=1", web.getLastLoadedUrl());
        fragment.mIndexExt.injectFunCss();
        assertTrue(web.getLastLoadedUrl().contains("newscript.href='http://127.0.0.1/app.css'"));

        BaseWebFragment.MJavascriptInterface images = (BaseWebFragment.MJavascriptInterface) web.getJavascriptInterface("imagelistener");
        // The clicked src is second in the list, so POSITION is 1; DIRECTION and ISSHOWSAVEICON
        // come from screenDirection and saveAlbum.
        images.openImage("http://127.0.0.1/b.png", "http://127.0.0.1/a.png,http://127.0.0.1/b.png,");
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList("http://127.0.0.1/a.png", "http://127.0.0.1/b.png"),
                preview.getStringArrayListExtra(PictureActivity.PICTURE_LIST));
        assertEquals(1, preview.getIntExtra(PictureActivity.POSITION, -1));
        assertEquals(2, preview.getIntExtra(PictureActivity.DIRECTION, -1));
        assertEquals(1, preview.getIntExtra(PictureActivity.ISSHOWSAVEICON, -1));
    }

    @Test
    public void styleWithLineBreaksAndQuotesIsInjectedAsOneStringLiteral() throws Exception {
        // The CSS holds newlines and single quotes. It must reach the page as one double-quoted
        // literal, with each newline escaped as a backslash and n.
        BaseWebFragment fragment = start(4, "{\"cssType\":2,\"cssContent\":\"body {\\n  font-family: 'Noto Sans';\\n}\"}");
        fragment.mIndexExt.injectFunCss();
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains(
                "style.innerHTML = \"body {\\n  font-family: 'Noto Sans';\\n}\";"));
    }

    @Test
    public void singleWindowOpensOtherPagesInJumpActivityAndAdsAreBlocked() throws Exception {
        // With ingleWindow 0, a link to another page starts a new JumpActivity, while the home URL
        // with only a query added stays in place.
        start(1, TitleBarTest.TITLE_BAR.replace("\"ingleWindow\":1", "\"ingleWindow\":0"));
        WebViewClient client = web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/other.html"));
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(JumpActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals("http://127.0.0.1/other.html", jump.getStringExtra("url"));
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "?tab=2"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A request to an ad host gets an empty response rather than null, so nothing is loaded
        // for it. A request to the page's own host gets null and loads normally.
        WebResourceResponse blocked = client.shouldInterceptRequest(webView, request("https://ad.doubleclick.net/ad.js"));
        assertNotNull(blocked);
        assertNull(blocked.getData());
        assertNull(client.shouldInterceptRequest(webView, request("http://127.0.0.1/app.js")));
    }

    @Test
    public void pageScriptsMayNotReadFilesAndARecreatedScreenKeepsOnePage() throws Exception {
        start();
        assertTrue(webView.getSettings().getAllowFileAccess()); // the app's own pages are files
        // File URLs may not read other files or other origins, even though file access is on.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // A fresh activity is recreated, and exactly one fragment at fragment_web must remain.
        ActivityController<JumpActivity> controller = Robolectric.buildActivity(JumpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), JumpActivity.class).putExtra("url", HOME)).setup();
        JumpActivity recreated = controller.recreate().get();
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.fragment_web).count());
    }

    @Test
    public void downloadsAreSavedToTheDownloadFolder() throws Exception {
        start();
        // Write permission is granted after start and before the download begins.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 lets the stub pick a free port, which start returns.
        int port = BackendServer.start(0);
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/start.html");
        // Any old copy is removed first so the poll sees only this download.
        saved.delete();
        // The file name, start.html, comes from the content-disposition value; the file is saved
        // under Download on external storage.
        web.getDownloadListener().onDownloadStart("http://127.0.0.1:" + port + "/web/gbapp/webroot/index/index.html",
                "ua", "attachment; filename=start.html", "text/html", 0);
        // Waits until the saved file holds the whole page, up to its closing html tag.
        TestInput.until(() -> saved.length() > 0 && new String(readAll(saved)).contains("</html>"));
    }
}

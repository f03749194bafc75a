/*
 * Runs the launch path against a local backend stub. SplashActivity fetches a secret and settings,
 * shows a compliance dialog on first start, updates the web package, then starts GuideActivity or
 * IndexActivity. Preferences seeded before the splash is built pick the branch: consent plus guide
 * version 1 skip both the dialog and the guide. The stub is started per test on port 18090 and
 * stopped after each one. Two tests run with no backend or with a failing one, to check that the
 * splash waits and retries with a pause.
 */
package com.telnono.potato.module.home;

import static com.telnono.potato.TestInput.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telnono.potato.App;
import com.telnono.potato.R;
import com.telnono.potato.data.api.ApiBuilder;
import com.telnono.potato.util.PrefUtils;
import com.telnono.stubs.backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The start: App, then SplashActivity as the launcher, then the guide or IndexActivity with the home page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Application context, used to read and seed preferences.
     */
    private final Context ctx = App.Companion.getContext();

    @After
    public void tearDown() {
        // Stops the stub after every test so the port is free for the next one.
        BackendServer.stop();
    }

    /**
     * Polls until the splash has started an activity and returns that intent. The array keeps the
     * result across lambda calls, and the short-circuit stops a second intent from being taken.
     */
    private static Intent next(SplashActivity splash) {
        Intent[] next = new Intent[1];
        until(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstStartAsksConsentUpdatesTheWebPackageAndOpensTheGuide() throws Exception {
        BackendServer.start(18090); // the address the manifest's meta-data names
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // function 21 of the shipped list has both links: the compliance dialog comes first
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The consent text must contain the app's name.
        assertTrue(((TextView) dialog.findViewById(R.id.tv_content)).getText().toString().contains(splash.getString(R.string.app_name)));
        dialog.findViewById(R.id.tv_agree).performClick();
        // Agreeing stores the consent flag that later starts check.
        assertTrue(PrefUtils.getEnablePolicy(ctx));

        Intent guide = next(splash);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The guide extras come from the backend: version 1 and two pictures.
        assertEquals(1, guide.getIntExtra("versionCode", 0));
        assertEquals(2, guide.getStringArrayListExtra("guidePic").size());
        // The secret request has filled appSecret by this point.
        assertFalse(App.Companion.getInstance().appSecret.isEmpty());
        // the forced package was downloaded, unzipped and is now the web folder
        String www = PrefUtils.getWwwFolder(ctx);
        // The web folder is a file: URL under the app's files dir. substring(5) drops the "file:"
        // prefix to give a path, and the index page must exist there.
        assertTrue(www, www.startsWith("file:" + ctx.getFilesDir()));
        assertTrue(new File(www.substring(5), PrefUtils.getIndexPath(ctx)).isFile());
    }

    @Test
    public void eachRequestBuiltThroughApiBuilderHasOnlyItsOwnParams() {
        // A first request with app_key must leave nothing behind: the second JSON holds only its
        // own version plus the token, which is empty here.
        ApiBuilder.Companion.addParam("app_key", "k1").toJsonString();
        assertEquals("{\"version\":\"2\",\"token\":\"\"}", ApiBuilder.Companion.addParam("version", "2").toJsonString());
    }

    @Test
    public void laterStartOpensIndexWithTheHomePage() throws Exception {
        BackendServer.start(18090);
        // Consent is given and guide version 1 is recorded, so the splash shows no dialog and goes
        // straight to IndexActivity.
        PrefUtils.setEnablePolicy(ctx, true);
        PrefUtils.setGuideVersionCode(ctx, 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        Intent index = next(splash);
        assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // IndexActivity built from the splash's intent loads the home page: the web folder plus
        // the index path.
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
        BaseWebFragment web = (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        String home = PrefUtils.getWwwFolder(ctx) + PrefUtils.getIndexPath(ctx);
        assertTrue(home, home.startsWith("file:" + ctx.getFilesDir()));
        assertEquals(home, shadowOf(web.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void splashWaitsWhileTheBackendIsDownAndGoesOnOnceItIsUp() throws Exception {
        PrefUtils.setEnablePolicy(ctx, true);
        PrefUtils.setGuideVersionCode(ctx, 1);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no backend, nothing starts for two seconds and the splash stays open, even after
        // its skip countdown ends.
        long end = System.currentTimeMillis() + 2000;
        until(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(View.INVISIBLE, splash.mTvSkip.getVisibility()); // the countdown has ended
        assertFalse(splash.isFinishing());

        BackendServer.start(18090); // the secret request is retried until it succeeds
        assertEquals(IndexActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void aFailingBackendIsAskedAgainOnlyAfterAPause() throws Exception {
        PrefUtils.setEnablePolicy(ctx, true);
        PrefUtils.setGuideVersionCode(ctx, 1);
        // Counts requests to a server that answers 500 to everything. Between 1 and 9 requests in
        // two seconds shows that retries happen but with a pause between them.
        AtomicInteger asked = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 18090), 0);
        failing.createContext("/", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        try {
            long end = System.currentTimeMillis() + 2000;
            until(() -> System.currentTimeMillis() > end);
            assertTrue(asked + " requests in 2 s", asked.get() > 0 && asked.get() < 10);
            assertFalse(splash.get().isFinishing());
        } finally {
            splash.destroy();
            failing.stop(0);
        }
    }
}

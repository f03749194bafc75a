/*
 * Calls the bridge's screen and view methods from a page hosted in JumpActivity through PageHost.
 * Each effect is then read from the activity, its views, the shadow WebView or the next started
 * Intent. PageHost pumps the main looper while it waits, so work posted there has run before the
 * assertions. Reply shapes are covered as well: code 0, or -1 with the exception text; handler
 * arguments [0, value]; and getSecret, which answers only while the loaded page belongs to the
 * app.
 */
package com.telnono.potato.dsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telnono.potato.App;
import com.telnono.potato.R;
import com.telnono.potato.module.home.BottomNavigationActivity;
import com.telnono.potato.module.home.TitleBarActivity;
import com.telnono.util.picturepreview.PictureActivity;
import com.telnono.widget.titlebar.TitleBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

/** Screen and view methods, called from a page; view changes reach the main thread. */
@RunWith(RobolectricTestRunner.class)
public class JsScreenApiTest {
    private PageHost page;

    @Before
    public void setUp() {
        page = new PageHost();
    }

    @Test
    public void setScreenOrientation() throws Exception {
        // A value of 1 asks for landscape.
        page.call("setScreenOrientation", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        page.call("setScreenOrientation", 7); // neither 1 nor 2: follows the sensor
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, page.activity.getRequestedOrientation());
    }

    @Test
    public void setRefreshEnable() throws Exception {
        // The pull-to-refresh layout starts out enabled.
        SwipeRefreshLayout refresh = page.activity.findViewById(R.id.srl_refresh);
        assertTrue(refresh.isEnabled());
        page.call("setRefreshEnable", "no"); // not a boolean: ignored
        assertTrue(refresh.isEnabled());
        // Only a real boolean switches it; false disables it.
        page.call("setRefreshEnable", false);
        assertFalse(refresh.isEnabled());
    }

    @Test
    public void setTitleBarShowAndIconShow() throws Exception {
        TitleBar bar = page.activity.findViewById(R.id.tb_title);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The array order is left icon, right icon, second right icon; true shows an icon and
        // false sets it GONE.
        page.call("setTitleBarIconShow", new JSONArray("[true,false,false]"));
        assertEquals(View.VISIBLE, bar.getMLeftIcon().getVisibility());
        assertEquals(View.GONE, bar.getMRightIcon().getVisibility());
        assertEquals(View.GONE, bar.getMRightSecondIcon().getVisibility());
        // On success the reply's code is 0, and the whole title bar goes GONE.
        assertEquals(0, page.call("setTitleBarShow", false).getInt("code"));
        assertEquals(View.GONE, bar.getVisibility());
        // Null data makes the method throw; the exception is caught and answered as code -1, with
        // its text as the message.
        JSONObject failed = page.call("setTitleBarShow", null);
        assertEquals(-1, failed.getInt("code"));
        assertTrue(failed.getString("message"), failed.getString("message").startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void statusBarHeightAnswersDp() throws Exception {
        // The height is answered through the page's statusBarHeight handler as [0, height], not in
        // the entry's reply.
        page.call("statusBarHeight", null);
        JSONArray answer = page.handler("statusBarHeight");
        assertEquals(0, answer.getInt(0));
        assertTrue(answer.getInt(1) > 0);
    }

    @Test
    public void finishActivity() throws Exception {
        // The bridge finishes the hosting activity itself.
        page.call("finishActivity", null);
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void exitAppEndsTheProcess() throws Exception {
        // The value -1 stays if exit is never reached; the manager records the code and throws, so
        // the test JVM keeps running.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, including the setSecurityManager(null) in the finally
            // block.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            page.call("exitApp", null);
        } finally {
            System.setSecurityManager(null);
        }
        // exitApp asks for exit status 0.
        assertEquals(0, status[0]);
    }

    @Test
    public void loadUrlByShadowWebView() throws Exception {
        // The URL loads in the hidden wv_shadow WebView, not the page's own, and is awaited
        // because the load happens on the main thread.
        page.call("loadUrlByShadowWebView", "http://127.0.0.1:18090/web/ping");
        WebView shadow = page.activity.findViewById(R.id.wv_shadow);
        page.await(() -> "http://127.0.0.1:18090/web/ping".equals(shadowOf(shadow).getLastLoadedUrl()));
    }

    @Test
    public void setTitleBarOpensTitleBarActivityWithItsParam() throws Exception {
        // The param string is passed unchanged as the titleBarParam extra.
        String param = "{\"useTitle\":1,\"appName\":\"Orders\",\"titleBackColor\":\"#000000\",\"statusBackColor\":\"#000000\"}";
        page.call("setTitleBar", param);
        Intent intent = page.nextStarted();
        assertEquals(TitleBarActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(param, intent.getStringExtra("titleBarParam"));
        // Built from that Intent, TitleBarActivity shows appName as its main title.
        TitleBarActivity screen = Robolectric.buildActivity(TitleBarActivity.class, intent).setup().get();
        assertEquals("Orders", ((TitleBar) screen.findViewById(R.id.tb_title)).getMMainTitle().getText().toString());
    }

    @Test
    public void setBottomNavigationOpensItsActivity() throws Exception {
        String param = "{\"menuList\":[{\"menuName\":\"A\",\"menuLink\":\"file:///a.html\"},{\"menuName\":\"B\",\"menuLink\":\"file:///b.html\"}]}";
        // The menu JSON is forwarded untouched in the navigationParam extra.
        page.call("setBottomNavigation", param);
        Intent intent = page.nextStarted();
        assertEquals(BottomNavigationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(param, intent.getStringExtra("navigationParam"));
    }

    @Test
    public void picturePreviewOpensPictureActivity() throws Exception {
        // picList becomes the picture list extra, index becomes POSITION and showSaveBtn becomes
        // ISSHOWSAVEICON.
        page.call("picturePreview", "{\"direction\":1,\"index\":1,\"showSaveBtn\":0,\"picList\":[\"http://h/a.png\",\"http://h/b.png\"]}");
        Intent intent = page.nextStarted();
        assertEquals(PictureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("[http://h/a.png, http://h/b.png]", intent.getStringArrayListExtra(PictureActivity.PICTURE_LIST).toString());
        assertEquals(1, intent.getIntExtra(PictureActivity.POSITION, -1));
        assertEquals(0, intent.getIntExtra(PictureActivity.ISSHOWSAVEICON, -1));
    }

    @Test
    public void getSecretAndCustomParam() throws Exception {
        // getSecret answers the secret only while the loaded page is the app's own.
        App.Companion.getInstance().appSecret = "s3cr3t";
        assertEquals("s3cr3t", page.call("getSecret", null).getString("data"));
        page.web.loadUrl("https://news.example/today.html"); // another site's page gets no secret
        assertTrue(page.call("getSecret", null).isNull("data"));
        page.web.loadUrl("http://127.0.0.1:18090/web/gbapp/webroot/index/index.html"); // the app's web host
        assertEquals("s3cr3t", page.call("getSecret", null).getString("data"));
        // getCustomParam returns the configured value for a known key and an empty string for an
        // unknown one.
        assertEquals("YOUR_APP_ID", page.call("getCustomParam", "appId").getString("data"));
        assertEquals("", page.call("getCustomParam", "nope").getString("data"));
    }
}

/*
 * Robolectric tests of the page bridge's device calls: location, sign-in plugins, the log console,
 * scanning and notifications. Each test gets a new PageHost. page.call invokes a bridge method by
 * name, and page.handler returns the answer the page got as a JSON array, whose first item is 0 on
 * success and -1 on refusal in these assertions. page.toast and page.nextStarted read the last
 * toast and the next started activity. Permissions, providers, location fixes and activity results
 * are set up through Robolectric shadows before or after each call, in the order the app needs
 * them.
 */
package com.telnono.potato.dsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.telnono.potato.App;
import com.telnono.potato.R;
import com.telnono.potato.module.home.JumpActivity;
import com.telnono.potato.util.PrefUtils;
import com.telnono.util.scan.ScanActivity;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Location, plugins, log console, scan and notifications, called from a page. */
@RunWith(RobolectricTestRunner.class)
public class JsDeviceApiTest {
    /**
     * The fine and coarse permissions, in the order the denial test passes them back with its
     * results.
     */
    private static final String[] LOCATION = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private final App app = App.Companion.getInstance();
    /**
     * The app's location service; its shadow enables providers, records location requests and
     * delivers fixes.
     */
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    private PageHost page;

    @Before
    public void setUp() {
        // A new page for each test, so started activities and answers from an earlier test are not
        // read.
        page = new PageHost();
    }

    /**
     * Fixed coordinates that the tests read back as lat 31.23 and lng 121.47.
     */
    private Location fix(String provider) {
        Location fix = new Location(provider);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        return fix;
    }

    @Test
    public void startLocationAnswersTheDeviceFix() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.call("startLocation", null);
        // Waits until the app has registered for GPS updates; a fix simulated before that would
        // reach no listener.
        page.await(() -> !shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER));
        JSONArray answer = page.handler("startLocation");
        assertEquals(0, answer.getInt(0));
        assertEquals(31.23, new JSONObject(answer.getString(1)).getDouble("lat"), 1e-9);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()); // one fix, then the locator stops
    }

    @Test
    public void startLocationRefusedAsksToAllowIt() throws Exception {
        // No permission is granted in this test, so the call starts a permission request activity
        // instead of locating.
        page.call("startLocation", null);
        Intent ask = page.nextStarted();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity dialog = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Both location permissions are denied, which the app answers with a toast rather than a
        // handler answer.
        dialog.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // AndPermission answers after a delay
        assertEquals("请开启定位权限", page.toast());
    }

    @Test
    public void callGdlocationNeedsConsentThenAnswersTheFix() throws Exception {
        // The param is itself a JSON string nested inside the JSON call, hence the double
        // escaping.
        String call = "{\"moduleName\":\"gdlocation\",\"param\":\"{\\\"onceLocation\\\":true}\"}";
        page.call("call", call);
        // Without policy consent the call is refused at once, before any permission or provider is
        // checked.
        assertEquals("[-1,\"未同意个人信息保护指引，服务不可用\"]", page.handler("call").toString());

        PrefUtils.setEnablePolicy(app, true);
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No fix is simulated afterwards, so the answer comes from this last known network
        // location.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER));
        page.call("call", call);
        JSONArray answer = page.handler("call");
        assertEquals(0, answer.getInt(0));
        assertEquals(121.47, new JSONObject(answer.getString(1)).getDouble("lng"), 1e-6);
    }

    @Test
    public void callOfAModuleThisBuildLeavesOutIsRefused() throws Exception {
        // A bare module name rather than a JSON call, answered with the no-access refusal.
        page.call("call", "bdlocation");
        assertEquals("[-1,\"无访问权限\"]", page.handler("call").toString());
    }

    @Test
    public void signInPluginsAnswerThroughTheirStandIns() throws Exception {
        // Each of these three answers -1 with a message ending in the same suffix.
        for (String method : new String[]{"fingerprint", "weiXinLogin", "dingDingLogin"}) {
            page.call(method, null);
            JSONArray answer = page.handler(method);
            assertEquals(-1, answer.getInt(0));
            assertTrue(answer.getString(1).endsWith("不可用"));
        }
        // This one shows a toast instead of answering the handler.
        page.call("alipayLogin", null);
        assertEquals("功能暂未开通", page.toast());
    }

    @Test
    public void printLogAndOpenLogShowTheConsole() throws Exception {
        page.call("printLog", "page says hi");
        // The page's text reaches the app log with a "JavaScript: " prefix and a trailing newline.
        assertTrue(com.telnono.potato.module.log.Logger.Companion.getInstance().getData()
                .stream().anyMatch(line -> line.endsWith("JavaScript: page says hi\n")));
        page.call("openLog", "yes"); // not a boolean: nothing shown
        // The console view is not created until a true value arrives.
        assertEquals(null, page.activity.findViewById(R.id.df_log));
        page.call("openLog", true);
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.df_log).getVisibility());
        page.call("openLog", false);
        // false hides the console as INVISIBLE; the view stays in the layout.
        assertEquals(View.INVISIBLE, page.activity.findViewById(R.id.df_log).getVisibility());
    }

    @Test
    public void scanAnswersTheCode() throws Exception {
        // Both permissions are granted, so the scan activity starts directly without a request
        // activity.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE");
        page.call("scan", null);
        Intent scan = page.nextStarted();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result extra "codedContent" is passed back to the page as the answer data.
        shadowOf(page.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "QR-42"));
        assertEquals("[0,\"QR-42\"]", page.handler("scan").toString());
    }

    @Test
    public void notifyPostsANotificationThatOpensThePage() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        page.call("notify", "{\"title\":\"Order\",\"content\":\"shipped\",\"url\":\"http://h/o/1\",\"openUrlInApp\":true,\"delay\":0,\"id\":7}");
        // The notification is posted under the id given in the JSON.
        Notification posted = shadowOf(nm).getNotification(7);
        assertEquals("Order", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // With openUrlInApp true, tapping opens JumpActivity with the url as an extra.
        assertEquals(JumpActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://h/o/1", open.getStringExtra("url"));
        page.call("notify", "{\"title\":\"Order\",\"content\":\"paid\",\"url\":\"http://h/o/2\",\"openUrlInApp\":true,\"delay\":0,\"id\":9}");
        // The second notification has its own intent and leaves id 7's url in place.
        assertEquals("http://h/o/2", shadowOf(shadowOf(nm).getNotification(9).contentIntent).getSavedIntent().getStringExtra("url"));
        assertEquals("http://h/o/1", shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent().getStringExtra("url"));
        page.call("notify", "{\"title\":\"Order\",\"content\":\"sent\",\"url\":\"http://h/o/3\",\"openUrlInApp\":true,\"delay\":0,\"id\":7}");
        // Reposting id 7 replaces its url.
        assertEquals("http://h/o/3", shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent().getStringExtra("url"));

        page.call("notify", "{\"title\":\"News\",\"content\":\"x\",\"url\":\"http://h/n\",\"delay\":0,\"id\":8}");
        // Without openUrlInApp the url is opened with a view intent instead.
        assertEquals(Intent.ACTION_VIEW, shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent().getAction());

        // Text that is not JSON cannot be read, so only a toast answers.
        page.call("notify", "title only");
        assertEquals("保存失败", page.toast());
    }

    @Test
    public void notificationAuthAndAppSettings() throws Exception {
        // This call returns its value directly in a "data" field; notifications are enabled by
        // default.
        assertTrue(page.call("notificationAuth", null).getBoolean("data"));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(page.call("notificationAuth", null).getBoolean("data"));

        page.call("openAppSettingsPage", null);
        Intent settings = page.nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.telnono.potato", settings.getDataString());
    }
}

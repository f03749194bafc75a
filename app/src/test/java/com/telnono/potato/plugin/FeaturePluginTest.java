/*
 * Calls FeaturePlugin by name for six plugins. The two location plugins are given fine and coarse
 * permissions and a last known network fix through Robolectric shadows. Their answers come
 * asynchronously and are collected before the four other plugins are called through the extended
 * call form. A second test sets parameters for function code 21 with a privacy URL and checks that
 * the extended call is refused at once with -1.
 */
package com.telnono.potato.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.telnono.potato.TestInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Every plugin the code names has its assets/<name>.plugin, and FeaturePlugin reaches its class
 * (consent and the JS "call" path: JsDeviceApiTest).
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rows of (name, code, data); JUnit makes a new instance per test, so each test starts with an
     * empty list.
     */
    private final List<Object[]> answers = new ArrayList<>();

    @Test
    public void everyNamedPluginHasItsAssetAndItsClassAnswers() throws Exception {
        TestInput.functions();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The plugins read this last known network fix, so its latitude 31.23 must appear as
        // "lat":31.23 in their data.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        for (String name : new String[]{"gdlocation", "bdlocation"}) {
            new FeaturePlugin(app, name).call("{\"onceLocation\":true}", (code, data) -> answers.add(new Object[]{name, code, data}));
        }
        // Waiting for both location answers before the other calls keeps the first two rows as the
        // location ones.
        TestInput.until(() -> answers.size() == 2);
        for (String name : new String[]{"mtj", "fingerprint", "weixinlogin", "dingdinglogin"}) {
            new FeaturePlugin(app, name).call(app, null, null, null, (code, data) -> answers.add(new Object[]{name, code, data}));
        }
        // Two location answers plus four from the other plugins, which must all have answered
        // synchronously.
        assertEquals(6, answers.size());
        for (Object[] answer : answers) {
            String data = String.valueOf(answer[2]);
            // indexOf on arrays compares by identity, so it gives each row's own position; rows 0
            // and 1 are gdlocation and bdlocation.
            if (answers.indexOf(answer) < 2) {
                assertEquals(answer[0] + " " + data, 0, answer[1]);
                assertTrue(data, data.contains("\"lat\":31.23"));
            } else {
                // a missing class answers "该功能不存在"; the stand-ins of SDKs that cannot be had refuse
                assertEquals(-1, answer[1]);
                assertTrue(answer[0] + ": " + data, data.endsWith("服务不可用"));
            }
        }
    }

    @Test
    public void theExtendedCallAlsoWaitsForConsent() throws Exception {
        // Function 21 is given a non-empty privacyUrl. The call below answers synchronously with
        // -1 even though location permissions are granted.
        TestInput.functions(21, "{\"userUrl\":\"\",\"privacyUrl\":\"http://host/privacy.html\"}");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new FeaturePlugin(app, "gdlocation").call(app, null, null, null, (code, data) -> answers.add(new Object[]{code, data}));
        assertEquals(1, answers.size());
        assertEquals(-1, answers.get(0)[0]);
        assertEquals("未同意个人信息保护指引，服务不可用", answers.get(0)[1]);
    }
}

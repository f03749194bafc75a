package com.telnono.potato.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.telnono.potato.TestInput;
import com.telnono.potato.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Plugins named in assets/<name>.plugin, called through FeaturePlugin after consent and permissions. */
@RunWith(RobolectricTestRunner.class)
public class FeaturePluginTest {
    private static final String CONSENT = "{\"userUrl\":\"http://127.0.0.1/user.html\",\"privacyUrl\":\"\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> answers = new ArrayList<>();

    @Test
    public void locationPluginAnswersAfterConsentAndPermissions() throws Exception {
        TestInput.functions(21, CONSENT);
        PrefUtils.setEnablePolicy(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        for (String name : new String[]{"gdlocation", "bdlocation"}) {
            new FeaturePlugin(app, name).call("{\"onceLocation\":true}", (code, data) -> answers.add(new Object[]{name, code, data}));
        }
        TestInput.until(() -> answers.size() == 2);
        for (Object[] answer : answers) {
            assertEquals(answer[0] + " " + answer[2], 0, answer[1]);
            assertTrue(String.valueOf(answer[2]).contains("\"lat\":31.23"));
        }
    }

    @Test
    public void everyNamedPluginHasItsAssetAndClass() throws Exception {
        TestInput.functions();
        for (String name : new String[]{"mtj", "fingerprint", "weixinlogin", "dingdinglogin"}) {
            new FeaturePlugin(app, name).call(app, null, null, null, (code, data) -> answers.add(new Object[]{name, code, data}));
        }
        assertEquals(4, answers.size());
        for (Object[] answer : answers) {
            // a missing class would answer "该功能不存在"; the stand-ins for unavailable SDKs refuse
            assertEquals(-1, answer[1]);
            assertTrue(answer[0] + ": " + answer[2], String.valueOf(answer[2]).endsWith("服务不可用"));
        }
    }

    @Test
    public void withoutConsentThePluginIsRefused() throws Exception {
        TestInput.functions(21, CONSENT);
        PrefUtils.setEnablePolicy(app, false);
        new FeaturePlugin(app, "gdlocation").call("{}", (code, data) -> answers.add(new Object[]{code, data}));
        assertEquals(-1, answers.get(0)[0]);
        assertEquals("未同意个人信息保护指引，服务不可用", answers.get(0)[1]);
    }
}

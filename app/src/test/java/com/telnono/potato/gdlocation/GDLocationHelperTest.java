/*
 * Tests GDLocationHelper's device locator through the shadow LocationManager. Each test turns
 * providers on or off and sets their last known fixes, then calls the helper with a JSON option
 * string. Every (code, data) answer is collected into answers. The cases cover provider choice by
 * locationMode, removal of updates after a fix or after stopInterval, and the error answer when no
 * provider is enabled.
 */
package com.telnono.potato.gdlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The AMap branch is called through FeaturePluginTest; this is its fallback to the device locator. */
@RunWith(RobolectricTestRunner.class)
public class GDLocationHelperTest {
    /**
     * JUnit creates a new instance for each test, so answers starts empty every time.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<Object[]> answers = new ArrayList<>();
    private final LocationManager lm = app.getSystemService(LocationManager.class);

    /**
     * Longitude is fixed; the latitude tells which provider's fix produced an answer.
     */
    private Location fix(String provider, double lat) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(121.47);
        return fix;
    }

    /** Only the given providers are on. */
    private void providers(String... on) {
        // Every provider not named is disabled, so the helper's choice depends only on the
        // arguments.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, java.util.Arrays.asList(on).contains(provider));
        }
    }

    @Test
    public void locationModeChoosesTheProvider() throws Exception {
        // Both providers are on and hold different last known fixes, so the answer shows which one
        // was picked.
        providers(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.2));
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.3));
        // The answer is read at once, without running the looper, so a last known fix answers
        // synchronously.
        new GDLocationHelper(app).call("{\"locationMode\":\"device_sensors\"}", (code, data) -> answers.add(new Object[]{code, data}));
        assertEquals(0, answers.get(0)[0]);
        assertEquals(1, new JSONObject((String) answers.get(0)[1]).getInt("locationType")); // GPS
    }

    @Test
    public void deviceLocatorStopsAfterItsFixAndALateFixIsDropped() {
        providers(LocationManager.PASSIVE_PROVIDER); // the map locator has no provider: the device's own answers
        new GDLocationHelper(app).call("", (code, data) -> answers.add(new Object[]{code, data}));
        shadowOf(lm).simulateLocation(fix(LocationManager.PASSIVE_PROVIDER, 31.23));
        // Running the main looper delivers the simulated fix to the helper's listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answers.get(0)[0]);
        // No request remains for the provider, so updates were removed once the fix arrived.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());

        // Clearing the last known fix makes the second helper wait for an update instead of
        // answering at once.
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        GDLocationHelper helper = new GDLocationHelper(app);
        helper.call("", (code, data) -> answers.add(new Object[]{code, data}));
        // stopInterval on the same helper drops its pending request, so the later fix yields no
        // answer and only the first part's answer stays.
        helper.call("{\"stopInterval\":true}", (code, data) -> answers.add(new Object[]{code, data}));
        shadowOf(lm).simulateLocation(fix(LocationManager.PASSIVE_PROVIDER, 31.24)); // arrives after the stop
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    @Test
    public void answersTheLocatorErrorWhenNoProviderIsOn() {
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }

        // With every provider off, the helper answers synchronously with -1 and a text message.
        new GDLocationHelper(app).call("", (code, data) -> answers.add(new Object[]{code, data}));

        assertEquals(-1, answers.get(0)[0]);
        assertEquals("没有可用的位置提供器", answers.get(0)[1]);
    }
}

package com.telnono.potato.gdlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDLocationHelperTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<Object[]> answers = new ArrayList<>();

    @Test
    public void answersTheDeviceFixInWgs84() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.908);
        fix.setLongitude(116.397);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        new GDLocationHelper(app).call("{\"onceLocation\":true}", (code, data) -> answers.add(new Object[]{code, data}));

        assertEquals(0, answers.get(0)[0]);
        JsonObject location = JsonParser.parseString((String) answers.get(0)[1]).getAsJsonObject();
        assertEquals(39.908, location.get("lat").getAsDouble(), 1e-6);
        assertEquals(116.397, location.get("lng").getAsDouble(), 1e-6);
    }

    @Test
    public void answersTheLocatorErrorWhenNoProviderIsOn() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }

        new GDLocationHelper(app).call("", (code, data) -> answers.add(new Object[]{code, data}));

        assertEquals(-1, answers.get(0)[0]);
        assertEquals("没有可用的位置提供器", answers.get(0)[1]);
    }
}

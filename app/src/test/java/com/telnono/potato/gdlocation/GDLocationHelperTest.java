package com.telnono.potato.gdlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The AMap branch is called through FeaturePluginTest; this is its fallback to the device locator. */
@RunWith(RobolectricTestRunner.class)
public class GDLocationHelperTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<Object[]> answers = new ArrayList<>();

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

/*
 * Opens GuideActivity with two guide pictures and version 3 in its intent. It then pages to the
 * last picture, taps enter, and checks the stored guide version, the start of IndexActivity and
 * that the guide finishes.
 */
package com.telnono.potato.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.telnono.potato.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The guide (online function 11): its pictures, then the stored guide version and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void showsTheGuidePicturesAndStoresItsVersionOnEnter() {
        // The versionCode and guidePic extras feed the activity; two asset pictures give a
        // two-page pager.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).putExtra("versionCode", 3)
                .putStringArrayListExtra("guidePic", new ArrayList<>(Arrays.asList(
                        "file:///android_asset/www/gbapp/webroot/img/guide1.png",
                        "file:///android_asset/www/gbapp/webroot/img/guide2.png")));
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // The pager is taken as the first child of the layout's root view, so this depends on the
        // layout keeping it first.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewPager pager = (ViewPager) root.getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // Enter stays hidden until the last page is shown.
        assertEquals(View.GONE, activity.mBtnEnter.getVisibility());

        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, activity.mBtnEnter.getVisibility());
        activity.mBtnEnter.performClick();
        // Enter writes the intent's versionCode to preferences, then starts IndexActivity and
        // finishes.
        assertEquals(3, PrefUtils.getGuideVersionCode(activity));
        assertEquals(IndexActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

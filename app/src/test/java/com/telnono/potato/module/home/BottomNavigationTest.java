/*
 * Gives one navigation JSON to IndexActivity through online function 5 and to
 * BottomNavigationActivity through the navigationParam extra, and checks that both build the same
 * tabs. assertTabs checks each item's selected state and text color, and which tab fragment is the
 * only visible one; it then taps the first tab and checks again. Recreating either activity must
 * not duplicate tab fragments. An empty menu list hides the bar in IndexActivity and makes
 * BottomNavigationActivity finish.
 */
package com.telnono.potato.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telnono.potato.R;
import com.telnono.potato.TestInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Bottom navigation (online function 5) in IndexActivity, and BottomNavigationActivity from a page's JSON. */
@RunWith(RobolectricTestRunner.class)
public class BottomNavigationTest {
    /**
     * The second item has isDefault 1, so "Me" starts chosen; menuCheckColor colors the chosen
     * name, menuIconColor the others, and each menuLink is loaded into its tab's web fragment.
     */
    private static final String NAVIGATION = "{\"isUse\":1,\"menuHight\":50,\"menuSplitColor\":\"#DDDDDD\","
            + "\"menuBackColor\":\"#FFFFFF\",\"menuIconColor\":\"#999999\",\"menuCheckColor\":\"#1E88E5\",\"menuList\":["
            + "{\"menuName\":\"Home\",\"isDefault\":0,\"showType\":3,\"menuIcon\":\"\",\"menuLink\":\"http://127.0.0.1/home.html\"},"
            + "{\"menuName\":\"Me\",\"isDefault\":1,\"showType\":3,\"menuIcon\":\"\",\"menuLink\":\"http://127.0.0.1/me.html\"}]}";

    /** The shown tab fragment's last loaded URL, and checks that the others are hidden. */
    private static String shownTab(AppCompatActivity activity) {
        // Only fragments in fragment_content count as tabs; asserting url is still null when one
        // is found fails if two of them are visible.
        String url = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragment_content && !f.isHidden()) {
                assertEquals(null, url);
                url = shadowOf(((BaseWebFragment) f).getWebView()).getLastLoadedUrl();
            }
        }
        return url;
    }

    private static void assertChosen(ViewGroup navigation, int index) {
        for (int i = 0; i < navigation.getChildCount(); i++) {
            assertEquals(i == index, navigation.getChildAt(i).isSelected());
            // Child 0 of each navigation item is its name text.
            TextView name = (TextView) ((ViewGroup) navigation.getChildAt(i)).getChildAt(0);
            assertEquals(android.graphics.Color.parseColor(i == index ? "#1E88E5" : "#999999"), name.getCurrentTextColor());
        }
    }

    /** Tab 2 (the default) is chosen and shown; a tap on tab 1 chooses and shows it. */
    private static void assertTabs(AppCompatActivity activity) {
        ViewGroup navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(2, navigation.getChildCount());
        assertEquals("Me", ((TextView) ((ViewGroup) navigation.getChildAt(1)).getChildAt(0)).getText().toString());
        assertChosen(navigation, 1);
        assertEquals("http://127.0.0.1/me.html", shownTab(activity));
        // The tap's fragment show and hide run only once pending transactions are executed.
        navigation.getChildAt(0).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertChosen(navigation, 0);
        assertEquals("http://127.0.0.1/home.html", shownTab(activity));
    }

    @Test
    public void indexActivityShowsTheTabsAndTheChosenTabsPage() throws Exception {
        TestInput.functions(5, NAVIGATION);
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The tabs are checked only after a pre-draw pass is dispatched and pending fragment
        // transactions have run.
        activity.findViewById(R.id.bottom_navigation).getViewTreeObserver().dispatchOnPreDraw();
        activity.getSupportFragmentManager().executePendingTransactions();
        // While the navigation is in use, the single-page fragment_web is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_web).getVisibility());
        assertTabs(activity);
    }

    @Test
    public void aRecreatedIndexKeepsOneFragmentPerTab() throws Exception {
        TestInput.functions(5, NAVIGATION);
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        controller.get().findViewById(R.id.bottom_navigation).getViewTreeObserver().dispatchOnPreDraw();
        // Recreation restores the fragments, and shownTab fails if a restored tab and a new one
        // are both visible.
        IndexActivity activity = controller.recreate().get();
        activity.findViewById(R.id.bottom_navigation).getViewTreeObserver().dispatchOnPreDraw();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTabs(activity);
    }

    @Test
    public void bottomNavigationActivityBuildsTheTabsFromThePagesJson() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BottomNavigationActivity.class)
                .putExtra("navigationParam", NAVIGATION);
        ActivityController<BottomNavigationActivity> controller = Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup();
        assertTabs(controller.get());
        BottomNavigationActivity recreated = controller.recreate().get();
        recreated.getSupportFragmentManager().executePendingTransactions();
        // Exactly two fragments remain after recreation: one per tab, none duplicated.
        assertEquals(2, recreated.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void anEmptyMenuListShowsNoNavigation() throws Exception {
        // Cuts NAVIGATION at menuList and appends an empty array, keeping every other key.
        String empty = NAVIGATION.substring(0, NAVIGATION.indexOf("\"menuList\":[")) + "\"menuList\":[]}";
        TestInput.functions(5, empty);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // IndexActivity hides the bar and shows its single web fragment instead.
        assertEquals(View.GONE, index.findViewById(R.id.ll_bottom_navigation).getVisibility());
        assertEquals(View.VISIBLE, index.findViewById(R.id.fragment_web).getVisibility());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BottomNavigationActivity.class)
                .putExtra("navigationParam", empty);
        // BottomNavigationActivity finishes itself on an empty list, while the IndexActivity built
        // first is left running.
        assertTrue(Robolectric.buildActivity(BottomNavigationActivity.class, intent).setup().get().isFinishing());
        assertFalse(index.isFinishing());
    }
}

/*
 * Checks the native TitleBar built from one configuration, TITLE_BAR, in two hosts: JumpActivity,
 * which reads it as online function 1, and TitleBarActivity, which takes it from its titleBarParam
 * extra. assertBar checks the shared look, and tapMenuItem opens the right icon's popup list and
 * clicks one entry. The tests then inspect the WebView shadow and the started intents. Permissions
 * are granted before every test so scan and call act at once. Further tests cover the image
 * preview bridge, a bar turned off, and a bar built in code with a background alpha.
 */
package com.telnono.potato.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.lifecycle.MutableLiveData;

import com.telnono.potato.R;
import com.telnono.potato.TestInput;
import com.telnono.util.picturepreview.PictureActivity;
import com.telnono.util.scan.ScanActivity;
import com.telnono.widget.titlebar.TitleBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The native title bar (online function 1) of the web screen and of TitleBarActivity. */
@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {
    /**
     * Title bar configuration with every button on and two menu entries: a web page, then a tel
     * link. Positions 0 and 1 in tapMenuItem refer to them in that order. WebFragmentTest reuses
     * this string and replaces the ingleWindow value by exact text, so that key must stay as
     * written.
     */
    static final String TITLE_BAR = "{\"useTitle\":1,\"appName\":\"Potato\",\"titleBackColor\":\"#1E88E5\","
            + "\"titleColor\":\"#FFFFFF\",\"statusBackColor\":\"#1565C0\",\"statusColor\":0,\"isBack\":1,\"sweepCode\":1,"
            + "\"selectButton\":1,\"refreshButton\":1,\"indexButton\":1,\"ingleWindow\":1,\"selectButtonList\":["
            + "{\"menuIndex\":1,\"menuTitle\":\"Page\",\"menuLink\":\"http://127.0.0.1/page.html\"},"
            + "{\"menuIndex\":2,\"menuTitle\":\"Call\",\"menuLink\":\"tel:10086\"}]}";

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
    }

    /**
     * Checks what TITLE_BAR asks for: a visible bar, appName as the title, the title colour, the
     * bar colour, the status bar colour, and all five icons visible.
     */
    private static void assertBar(Activity activity, TitleBar bar) {
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Potato", bar.getMMainTitle().getText().toString());
        assertEquals(Color.WHITE, bar.getMMainTitle().getCurrentTextColor());
        // Masking with 0xFFFFFF drops the alpha byte, so the bar matches RGB 1E88E5 whatever its
        // alpha.
        assertEquals(0x1E88E5, ((ColorDrawable) bar.getBackground()).getColor() & 0xFFFFFF);
        assertEquals(Color.parseColor("#1565C0"), activity.getWindow().getStatusBarColor());
        for (View icon : new View[]{bar.getMLeftIcon(), bar.getMLeftSecondIcon(), bar.getMRightIcon(),
                bar.getMRightSecondIcon(), bar.getMRightThirdIcon()}) {
            assertEquals(View.VISIBLE, icon.getVisibility());
        }
    }

    /** Opens the menu of the right icon and taps its item. */
    private static void tapMenuItem(TitleBar bar, int item) {
        bar.getMRightIcon().performClick();
        // The latest popup the application shadow recorded is the one the click just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // Clicks with a null view and an id equal to the position.
        list.performItemClick(null, item, item);
    }

    /**
     * The icons map as follows: left is back, left second is scan, right is the menu, right second
     * is refresh and right third is home.
     */
    @Test
    public void webScreenBarGoesBackScansRefreshesGoesHomeAndOpensItsMenu() throws Exception {
        TestInput.functions(1, TITLE_BAR, 3, "{}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JumpActivity.class)
                .putExtra("url", "http://127.0.0.1/home.html");
        JumpActivity activity = Robolectric.buildActivity(JumpActivity.class, intent).setup().get();
        TitleBar bar = activity.findViewById(R.id.tb_title);
        ShadowWebView web = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview));
        assertBar(activity, bar);

        bar.getMRightSecondIcon().performClick();
        assertEquals(1, web.getReloadInvocations());
        tapMenuItem(bar, 0);
        assertEquals("http://127.0.0.1/page.html", web.getLastLoadedUrl());
        bar.getMRightThirdIcon().performClick();
        // Home loads the intent's url again and clears history, so going back does not return to
        // the menu page.
        assertEquals("http://127.0.0.1/home.html", web.getLastLoadedUrl());
        assertTrue(web.wasClearHistoryCalled());
        tapMenuItem(bar, 1);
        // The call can start after the tap returns, so the test polls for it.
        TestInput.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
        bar.getMLeftSecondIcon().performClick();
        TestInput.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(ScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Back finishes the activity, so it is tapped last.
        bar.getMLeftIcon().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleBarActivityTakesItsBarFromThePagesParameter() throws Exception {
        // Function 1 carries the name Other while the extra carries Potato; assertBar expects
        // Potato, so the extra wins.
        TestInput.functions(1, TITLE_BAR.replace("Potato", "Other"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TitleBarActivity.class)
                .putExtra("titleBarParam", TITLE_BAR);
        TitleBarActivity activity = Robolectric.buildActivity(TitleBarActivity.class, intent).setup().get();
        TitleBar bar = activity.findViewById(R.id.tb_title);
        assertBar(activity, bar);

        ShadowWebView web = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview));
        bar.getMRightSecondIcon().performClick();
        assertEquals(1, web.getReloadInvocations());
        tapMenuItem(bar, 0);
        assertEquals("http://127.0.0.1/page.html", web.getLastLoadedUrl());
        tapMenuItem(bar, 1);
        TestInput.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        bar.getMLeftIcon().performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titleBarActivityDialsOnlyTelLinks() throws Exception {
        // The first entry becomes a mailto link. Tapping both entries must start only the tel
        // call, so the mailto entry is never dialled.
        String param = TITLE_BAR.replace("http://127.0.0.1/page.html", "mailto:sales@hotel.com");
        TestInput.functions(1, param);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TitleBarActivity.class)
                .putExtra("titleBarParam", param);
        TitleBarActivity activity = Robolectric.buildActivity(TitleBarActivity.class, intent).setup().get();
        TitleBar bar = activity.findViewById(R.id.tb_title);
        tapMenuItem(bar, 0);
        tapMenuItem(bar, 1);
        List<String> started = new ArrayList<>();
        // Drains every started intent on each poll and stops once the call appears. The equality
        // check after it rejects any other intent, such as one for the mailto entry.
        TestInput.until(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.add(next.getDataString());
            }
            return started.contains("tel:10086");
        });
        assertEquals(Arrays.asList("tel:10086"), started);
    }

    @Test
    public void titleBarActivityPreviewOpensAtTheClickedImage() throws Exception {
        TestInput.functions(1, TITLE_BAR);
        TitleBarActivity activity = Robolectric.buildActivity(TitleBarActivity.class).setup().get();
        // Calls the page-facing image bridge directly, as the hook script would, with the clicked
        // src and a comma-ended list.
        TitleBarActivity.MJavascriptInterface images = (TitleBarActivity.MJavascriptInterface)
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("imagelistener");
        images.openImage("http://127.0.0.1/b.png", "http://127.0.0.1/a.png,http://127.0.0.1/b.png,");
        // The src is the second URL in the list, so the preview opens at position 1.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra(PictureActivity.POSITION, -1));
        images.openImage("http://127.0.0.1/small.png", "http://127.0.0.1/c.png,"); // a small image on the next page
        Intent preview = shadowOf(activity).getNextStartedActivity();
        // When the src is not in the list, the preview gets the list with the empty piece after
        // the trailing comma dropped, and opens at 0.
        assertEquals(Arrays.asList("http://127.0.0.1/c.png"), preview.getStringArrayListExtra(PictureActivity.PICTURE_LIST));
        assertEquals(0, preview.getIntExtra(PictureActivity.POSITION, -1));
    }

    @Test
    public void barStaysHiddenWhenItsFunctionIsOff() throws Exception {
        // useTitle 0 hides the bar entirely, as GONE.
        TestInput.functions(1, TITLE_BAR.replace("\"useTitle\":1", "\"useTitle\":0"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JumpActivity.class).putExtra("url", "http://127.0.0.1/");
        JumpActivity activity = Robolectric.buildActivity(JumpActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.tb_title).getVisibility());
    }

    @Test
    public void aBarBuiltInCodeTakesABackgroundAlpha() {
        TitleBar bar = new TitleBar(Robolectric.buildActivity(AboutActivity.class).setup().get());
        // setBgAlpha takes a fraction and keeps it as a percentage: 0.5 becomes 50. A colour set
        // afterwards gets alpha 127, which is 0.5 times 255 truncated.
        bar.setBgAlpha(0.5f);
        assertEquals(50, bar.getMBgAlpha());
        bar.setBgColor(new MutableLiveData<>(Color.BLUE));
        ColorDrawable half = new ColorDrawable(Color.BLUE);
        half.setAlpha(127);
        assertEquals(half.getAlpha(), bar.getBackground().getAlpha());
    }
}

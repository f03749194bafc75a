/*
 * Drives IndexActivity's side drawer through Robolectric with one configuration. Each test
 * installs the configuration, builds the activity, clicks drawer rows and then checks what the
 * shadows recorded: WebView reloads, cache clears, loaded URLs, started intents, dialogs and
 * finishing. The helper start grants camera, storage and call permissions before setup, so rows
 * that need them act at once. The helper web looks up the BaseWebFragment at fragment_web and
 * returns its WebView's shadow. The helper click idles the main looper after each tap. Menu rows
 * are tapped by RecyclerView child index, so the order of menuList in DRAWER decides which child
 * is which.
 */
package com.telnono.potato.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.telnono.potato.R;
import com.telnono.potato.TestInput;
import com.telnono.util.scan.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** IndexActivity's side drawer (online function 2). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Drawer configuration with the drawer in use, a title with an empty titleColor, all four
     * system rows on, and six menu rows. Each row takes one link path: clickType 1, 2 and 3 with
     * web links, then a tel link, a mailto link and a javascript link, all three with clickType 1.
     * Tests reach these rows by child index 0 to 5, so reordering the list breaks them.
     */
    private static final String DRAWER = "{\"isUse\":1,\"titleShow\":1,\"titleColor\":\"\",\"titleBackStyle\":1,"
            + "\"titleColorStyle\":\"#1E88E5\",\"titleBackImg\":\"\",\"menuBackColor\":\"#FFFFFF\","
            + "\"menuIconColor\":\"#1E88E5\",\"menuColor\":\"#333333\","
            + "\"sysMenuList\":{\"isRefresh\":1,\"isClearCache\":1,\"sweepCode\":1,\"isExit\":1},\"menuList\":["
            + "{\"menuTitle\":\"In place\",\"menuLink\":\"http://127.0.0.1/a.html\",\"clickType\":1},"
            + "{\"menuTitle\":\"Jump\",\"menuLink\":\"http://127.0.0.1/b.html\",\"clickType\":2},"
            + "{\"menuTitle\":\"Browser\",\"menuLink\":\"https://127.0.0.1/c.html\",\"clickType\":3},"
            + "{\"menuTitle\":\"Call\",\"menuLink\":\"tel:10086\",\"clickType\":1},"
            + "{\"menuTitle\":\"Mail\",\"menuLink\":\"mailto:hotel@example.com\",\"clickType\":1}," // "tel" inside a mail address
            + "{\"menuTitle\":\"Script\",\"menuLink\":\"javascript:go()\",\"clickType\":1}]}";

    /**
     * Installs the drawer JSON as function 2 and an empty object as function 3. Permissions are
     * granted before setup(), so creation and resume already see them. Returns the resumed
     * activity.
     */
    private IndexActivity start(String drawer) throws Exception {
        TestInput.functions(2, drawer, 3, "{}");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        return Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    /**
     * Looks the fragment up again on every call, so after a recreate it gives the shadow of the
     * current WebView.
     */
    private static ShadowWebView web(IndexActivity activity) {
        BaseWebFragment fragment = (BaseWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_web);
        return shadowOf(fragment.getWebView());
    }

    /** A click, then the main looper runs (ButterKnife debounces clicks until then, a dialog posts them). */
    private static void click(View row) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the header styling taken from DRAWER, then each system row in turn: refresh, clear
     * cache, scan and exit. Exit comes last because it finishes the activity.
     */
    @Test
    public void titleAndSystemRowsRefreshClearCacheScanAndExit() throws Exception {
        IndexActivity activity = start(DRAWER);
        DrawerLayout drawer = activity.findViewById(R.id.dl_home);
        // isUse 1 leaves the drawer at ll_drawer unlocked; drawerStaysLockedWhenTurnedOff checks
        // the opposite case.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(activity.findViewById(R.id.ll_drawer)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_back).getVisibility());
        // The header background is a ColorDrawable in the titleColorStyle colour.
        assertEquals(Color.parseColor("#1E88E5"), ((ColorDrawable) activity.findViewById(R.id.cl_back).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.tv_name)).getCurrentTextColor()); // empty colour: white
        // Row text takes menuColor; tv_scan is checked as one of the rows.
        assertEquals(Color.parseColor("#333333"), ((TextView) activity.findViewById(R.id.tv_scan)).getCurrentTextColor());

        click(activity.findViewById(R.id.ll_refresh));
        assertEquals(1, web(activity).getReloadInvocations());

        click(activity.findViewById(R.id.ll_cache_management));
        // The cache row only asks first: nothing is cleared until the dialog's positive button is
        // clicked.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.clear_cache_or_not), shadowOf(dialog).getTitle().toString());
        assertTrue(!web(activity).wasClearCacheCalled());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(web(activity).wasClearCacheCalled());

        click(activity.findViewById(R.id.ll_scan));
        // The scan screen may start after the click returns, so the test polls for it; it is
        // started for a result.
        TestInput.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(ScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        click(activity.findViewById(R.id.ll_logout));
        assertTrue(activity.isFinishing());
    }

    /**
     * Each menu row's clickType and link scheme pick a different path: in place, JumpActivity,
     * browser, call, mail or script.
     */
    @Test
    public void menuRowsOpenLinksInPlaceInJumpActivityInTheBrowserOrRunTelMailtoAndJavascript() throws Exception {
        IndexActivity activity = start(DRAWER);
        // Registers a mail app for a SENDTO intent with the mailto link, so that intent resolves
        // to an activity.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:hotel@example.com")), mailApp);
        RecyclerView menu = activity.findViewById(R.id.rl_menu);
        // The RecyclerView is measured and laid out by hand at 600 by 2000 px so all six rows
        // exist as children; getChildAt(i) then matches menu item i.
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 600, 2000);
        // Confirms the child order before clicking by index.
        assertEquals("Jump", ((TextView) menu.getChildAt(1).findViewById(R.id.tv_sideslip_name)).getText().toString());

        // clickType 1 with a web link loads it in the drawer's own WebView.
        menu.getChildAt(0).performClick();
        assertEquals("http://127.0.0.1/a.html", web(activity).getLastLoadedUrl());
        // clickType 2 starts JumpActivity with the link in the url extra.
        menu.getChildAt(1).performClick();
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(JumpActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals("http://127.0.0.1/b.html", jump.getStringExtra("url"));
        // clickType 3 hands the https link to an ACTION_VIEW intent.
        menu.getChildAt(2).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://127.0.0.1/c.html", browser.getDataString());
        // The tel link becomes ACTION_CALL even though its clickType is 1. The call may start
        // later, so the test polls for it.
        menu.getChildAt(3).performClick();
        TestInput.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // Must give ACTION_SENDTO with the link as data, not a call.
        menu.getChildAt(4).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hotel@example.com", mail.getDataString());
        // A javascript link is loaded into the WebView unchanged.
        menu.getChildAt(5).performClick();
        assertEquals("javascript:go()", web(activity).getLastLoadedUrl());
    }

    @Test
    public void aRecreatedIndexKeepsOneWebFragmentThatTheDrawerReaches() throws Exception {
        // Builds a first activity only to install the configuration. A second one is then
        // recreated, and it must hold exactly one fragment at fragment_web.
        start(DRAWER);
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        IndexActivity activity = controller.recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.fragment_web).count());
        // The refresh row must reach the surviving fragment's WebView: exactly one reload.
        click(activity.findViewById(R.id.ll_refresh));
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void cacheManagementClearsTheWebCacheAtStartWhenSet() throws Exception {
        // Function 7 with isClearCache 1 clears the WebView cache during setup; with 0 it does
        // not.
        TestInput.functions(7, "{\"isClearCache\":1}");
        assertTrue(web(Robolectric.buildActivity(IndexActivity.class).setup().get()).wasClearCacheCalled());
        TestInput.functions(7, "{\"isClearCache\":0}");
        assertFalse(web(Robolectric.buildActivity(IndexActivity.class).setup().get()).wasClearCacheCalled());
    }

    @Test
    public void drawerStaysLockedWhenTurnedOff() throws Exception {
        // Only isUse is flipped to 0, and the drawer is then locked closed, so it cannot be swiped
        // open.
        IndexActivity activity = start(DRAWER.replace("{\"isUse\":1", "{\"isUse\":0"));
        DrawerLayout drawer = activity.findViewById(R.id.dl_home);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.ll_drawer)));
    }
}

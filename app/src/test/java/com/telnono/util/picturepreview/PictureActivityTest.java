/*
 * Tests PictureActivity by starting it the way callers do. PictureActivity.start is called from a
 * plain activity, and the intent it launched is taken from the shadow and used to build the
 * preview. The pictures are real files in a TemporaryFolder passed as file URIs, so saving copies
 * actual bytes. The first test covers paging, the "n/total" title, landscape orientation, saving
 * the shown page, the media-scan broadcast and finishing via left_back. The second covers a
 * missing file and a hidden save button.
 */
package com.telnono.util.picturepreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import com.telnono.potato.TestInput;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Picture preview: pages, title with index, and saving the shown picture. */
@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * position is 0-based and the title shows it plus one; for example, position 2 of three
     * pictures gives "3/3". A saveIcon of 1 shows iv_download and 0 hides it, as the assertions
     * check.
     */
    private PictureActivity open(ArrayList<String> pictures, int position, int saveIcon) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        PictureActivity.start(from, 2, pictures, null, position, saveIcon);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
    }

    /**
     * Returns a file: URI string, the form in which local pictures are handed to the activity.
     */
    private String picture(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file.toURI().toString();
    }

    @Test
    public void pagesThroughThePicturesAndSavesTheShownOne() throws Exception {
        // The second picture's bytes differ from the others, so the saved copy can be matched to
        // the page shown, not to the one the activity opened on.
        byte[] second = {(byte) 0x89, 'P', 'N', 'G', 2};
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList(picture("a.png", new byte[]{1}),
                picture("b.png", second), picture("c.png", new byte[]{3})));
        PictureActivity activity = open(pictures, 2, 1);
        PhotoViewPager pager = activity.findViewById(R.id.preview_pager);
        TextView title = activity.findViewById(R.id.picture_title);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", title.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Moving to index 1 turns the title into "2/3" and makes b.png the picture that save works
        // on.
        pager.setCurrentItem(1);
        assertEquals("2/3", title.getText().toString());
        View save = activity.findViewById(R.id.iv_download);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The save completes asynchronously, so the test polls until a toast appears.
        TestInput.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The success toast is "保存成功" and a newline followed by the saved path. Stripping the
        // prefix leaves a path that must end in .png and lie under an APP folder.
        String path = ShadowToast.getTextOfLatestToast().replace("保存成功\n", "");
        assertTrue(path, path.endsWith(".png") && path.contains("/APP/"));
        assertEquals(Arrays.toString(second), Arrays.toString(Files.readAllBytes(new File(path).toPath())));
        // Saving also sends a media-scanner scan request, which is the first broadcast the
        // activity sent.
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        activity.findViewById(R.id.left_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingPictureIsReportedAsNotSaved() throws Exception {
        // gone.png is never created, so its URI points at no file.
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList(picture("a.png", new byte[]{1}),
                new File(folder.getRoot(), "gone.png").toURI().toString()));
        PictureActivity activity = open(pictures, 1, 1);
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.picture_title)).getText().toString());
        activity.findViewById(R.id.iv_download).performClick();
        TestInput.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败"));

        // Opening the same pictures with saveIcon 0 hides the save button entirely.
        assertEquals(View.GONE, open(pictures, 0, 0).findViewById(R.id.iv_download).getVisibility());
    }
}

/*
 * Robolectric tests of the page bridge's media calls and of the WebView file chooser. Each test
 * starts from a new PageHost with camera, audio and storage permissions granted and an empty
 * shared storage folder. Bridge calls are made by name. Each started activity is answered with
 * receiveResult, then the test checks the JSON answer array ([code, data]) or the last toast. The
 * file chooser tests call the page's WebChromeClient.onShowFileChooser directly and collect the
 * chosen Uri array in a one-element holder. They then play through the choice dialog and the
 * activities it starts.
 */
package com.telnono.potato.dsbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import com.telnono.potato.App;
import com.telnono.potato.module.hotupdate.FunctionHelper;
import com.telnono.potato.util.PrefUtils;
import com.telnono.stubs.backend.BackendServer;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import me.kareluo.imaging.IMGEditActivity;

/** Camera, recorders, pickers, file chooser, saving, download, open and share, called from a page. */
@RunWith(RobolectricTestRunner.class)
public class JsMediaApiTest {
    private final App app = App.Companion.getInstance();
    private PageHost page;

    @Before
    public void setUp() {
        // Granted before each test so calls go straight to their activities; the denial test takes
        // two of them back.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Environment.getExternalStorageDirectory().mkdirs(); // a phone's shared storage, new for each test
        // FileProvider keeps the roots it read first; each test has storage folders of its own
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        page = new PageHost();
    }

    /**
     * Always answers RESULT_OK; data may be null, as the image editor's answer is.
     */
    private void answer(Intent started, Intent data) {
        shadowOf(page.activity).receiveResult(started, Activity.RESULT_OK, data);
    }

    /**
     * An 8 by 8 PNG in the cache folder under any name the caller picks; the name's extension does
     * not match the content ("a.pdf" is still a PNG).
     */
    private File png(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void cameraAndRecordersAnswerTheFileTheyFill() throws Exception {
        // Each bridge method paired with the intent action it should start.
        String[][] jobs = {{"takePicture", MediaStore.ACTION_IMAGE_CAPTURE},
                {"recordVideo", MediaStore.ACTION_VIDEO_CAPTURE}, {"recordAudio", MediaStore.Audio.Media.RECORD_SOUND_ACTION}};
        for (String[] job : jobs) {
            page.call(job[0], null);
            Intent started = page.nextStarted();
            assertEquals(job[1], started.getAction());
            // The output uri is read before answering because the app fills the file behind it,
            // not the result intent.
            Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // An empty result intent, as a camera or recorder app sends.
            answer(started, new Intent());
            JSONArray result = page.handler(job[0]);
            assertEquals(0, result.getInt(0));
            File file = new File(result.getString(1));
            assertTrue(file.exists());
            assertEquals("content://com.telnono.potato.fileProvider", output.toString().replace("/" + output.getPath().substring(1), ""));
            // The file the page was told about is the one handed to the activity.
            assertTrue(output.getPath().endsWith(file.getName()));
        }
    }

    @Test
    public void pickersAnswerThePickedPath() throws Exception {
        File picked = png("picked.png");
        page.call("selectPicture", null);
        Intent started = page.nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());
        answer(started, new Intent().setData(Uri.fromFile(picked)));
        // org.json writes "/" as "\/", so this is undone before comparing with the path.
        assertEquals("[0,\"" + picked.getPath() + "\"]", page.handler("selectPicture").toString().replace("\\/", "/"));

        page.call("selectFile", null);
        started = page.nextStarted();
        // selectFile starts a chooser whose wrapped intent asks for any type.
        assertEquals("*/*", ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        answer(started, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getPath(), page.handler("selectFile").getString(1));
    }

    @Test
    public void mediaNeedsFunction8() throws Exception {
        File list = new File(app.getFilesDir(), "function.json");
        // Function 8 is listed but marked as not in use.
        Files.write(list.toPath(), "[{\"fun_code\":8,\"android_use\":1,\"is_use\":0}]".getBytes());
        PrefUtils.setAppFunctionFile(app, list.getPath());
        // Read here directly so the list takes effect before the calls below.
        FunctionHelper.Companion.getInstance().syncRead();
        for (String method : new String[]{"takePicture", "selectPicture", "recordVideo", "recordAudio"}) {
            page.call(method, null);
            assertEquals("无访问权限", page.toast());
            // Cleared so the next method's toast is checked on its own.
            org.robolectric.shadows.ShadowToast.reset();
        }
        // None of the four methods started an activity.
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    }

    /** Opens the page's file chooser; the answer goes into the returned holder. */
    private Uri[][] show(int mode, String... acceptTypes) {
        // A one-element array so the callback lambda can store the answer; it stays null until the
        // page is answered.
        Uri[][] chosen = new Uri[1][];
        shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, uris -> chosen[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() {
                        return mode;
                    }

                    public String[] getAcceptTypes() {
                        return acceptTypes;
                    }

                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    public CharSequence getTitle() {
                        return null;
                    }

                    public String getFilenameHint() {
                        return null;
                    }

                    public Intent createIntent() {
                        return null;
                    }
                });
        // The holder is returned before any answer, so callers check it after answering the
        // activities.
        return chosen;
    }

    private Uri[][] choose(String... acceptTypes) throws Exception {
        // The gallery path of the chooser; the caller's accept types decide what happens to the
        // picked image afterwards.
        Uri[][] chosen = show(WebChromeClient.FileChooserParams.MODE_OPEN, acceptTypes);
        // The choice dialog appears after asynchronous work, so the test waits for it.
        page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相册 (no camera app here)
        Intent gallery = page.nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery answers with a new PNG named chosen.png.
        answer(gallery, new Intent().setData(Uri.fromFile(png("chosen.png"))));
        return chosen;
    }

    @Test
    public void chooserTakesThePhotoTheCameraSaved() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // With a camera app registered, the dialog's first item is the camera.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Uri[][] chosen = show(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 拍照
        Intent capture = page.nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        answer(capture, new Intent()); // a camera app answers an empty intent
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The page gets a file uri, while the camera was given a content uri.
        assertEquals("file", chosen[0][0].getScheme());
        // Both uris end in the same segment, so they name the same file.
        assertEquals(output.getLastPathSegment(), chosen[0][0].getLastPathSegment());
    }

    @Test
    public void chooserAnswersEveryFileOfAMultipleSelection() throws Exception {
        Uri[][] chosen = show(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "application/pdf");
        Intent picker = page.nextStarted();
        // Multiple mode sets EXTRA_ALLOW_MULTIPLE on the wrapped picker intent.
        assertTrue(((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.fromFile(png("a.pdf")), b = Uri.fromFile(png("b.pdf"));
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        // A multiple selection comes back as ClipData rather than as the intent's data.
        picked.setClipData(clip);
        answer(picker, picked);
        // Every uri is passed on in clip order.
        assertArrayEquals(new Uri[]{a, b}, chosen[0]);
    }

    @Test
    public void chooserIsAnsweredWhenThePermissionIsDenied() throws Exception {
        // Both are denied, so showing the chooser starts a permission request activity.
        shadowOf(app).denyPermissions("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE");
        Uri[][] chosen = show(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        // Set non-null here, so the null checked below shows that the callback ran with null.
        chosen[0] = new Uri[0]; // not answered yet
        Intent ask = page.nextStarted();
        PermissionActivity dialog = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Both permissions are denied, listed in the other order.
        dialog.onRequestPermissionsResult(1, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // AndPermission answers after a delay
        assertEquals("没有权限", page.toast());
        assertEquals(null, chosen[0]);
    }

    @Test
    public void chooserCropsThroughTheImageEditor() throws Exception {
        // The "imagecrop" accept type sends the picked image to the image editor, so the page is
        // not answered yet.
        Uri[][] chosen = choose("imagecrop");
        assertEquals(null, chosen[0]);
        Intent edit = page.nextStarted();
        assertEquals(IMGEditActivity.class.getName(), edit.getComponent().getClassName());
        Robolectric.buildActivity(IMGEditActivity.class, edit).create(); // saves its copy
        // The editor returns no data; the answer comes from the file at IMAGE_SAVE_PATH, under a
        // second provider authority.
        answer(edit, null);
        assertEquals("com.telnono.potato.utilcode.fileprovider", chosen[0][0].getAuthority());
        assertTrue(new File(edit.getStringExtra("IMAGE_SAVE_PATH")).length() > 0);
    }

    @Test
    public void chooserCompressesWithTheGivenQuality() throws Exception {
        // "compress50" as a second accept type asks for a compressed copy.
        Uri chosen = choose("image/*", "compress50")[0][0];
        assertEquals("com.telnono.potato.fileProvider", chosen.getAuthority());
        // The compressed copy keeps the picked file's name, in the external cache folder.
        assertTrue(new File(app.getExternalCacheDir(), "chosen.png").length() > 0);
    }

    @Test
    public void saveImageAndBase64ImageWriteToTheCameraFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage, with DCIM
        // The camera folder is created by the app inside DCIM, so only DCIM is made here.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        page.call("saveImage", Uri.fromFile(png("web.png")).toString());
        JSONArray saved = page.handler("saveImage");
        assertEquals(0, saved.getInt(0));
        assertEquals(camera, new File(saved.getString(1)).getParentFile());
        assertTrue(new File(saved.getString(1)).length() > 0);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // A data url; NO_WRAP keeps the Base64 text on one line.
        page.call("saveBase64Image", "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        saved = page.handler("saveBase64Image");
        assertEquals(camera, new File(saved.getString(1)).getParentFile());
        assertTrue(new File(saved.getString(1)).exists());

        // Nothing listens on port 9, so the fetch fails.
        page.call("saveImage", "http://127.0.0.1:9/none.png"); // unreachable: not saved
        assertEquals("[-1,\"保存失败\"]", page.handler("saveImage").toString());
    }

    @Test
    public void downloadSavesIntoDownloadFolder() throws Exception {
        // The local backend server is stopped in finally, so the port is free for other tests even
        // when an assertion fails.
        BackendServer.start(18090);
        try {
            page.call("download", "http://127.0.0.1:18090/web/gbapp/webroot/index/index.html?v=1");
            // The saved file is named after the url's last path segment, without the "?v=1" query.
            File file = new File(Environment.getExternalStorageDirectory(), "Download/index.html");
            assertEquals("已保存至:" + file.getAbsolutePath(), page.toast());
            assertTrue(file.length() > 0);
            // Cleared so the failure toast below is read on its own.
            org.robolectric.shadows.ShadowToast.reset();
            // A file the server does not have, so the download fails with a toast.
            page.call("download", "http://127.0.0.1:18090/app_api/none.zip");
            assertEquals("下载失败！", page.toast());
        } finally {
            BackendServer.stop();
        }
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        page.call("share", "read this");
        Intent chooser = page.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent that carries the page's text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("read this", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}

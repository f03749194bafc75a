/*
 * Feeds camera preview frames into ScanActivity through Robolectric's camera shadow. The surface
 * callbacks are fired by hand so the activity opens mCamera. A blank frame must leave the activity
 * running. A frame with a QR code drawn into it must finish the activity with RESULT_OK and the
 * decoded text under "codedContent".
 */
package com.telnono.util.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void returnsTheTextOfTheFirstPreviewFrameHoldingACode() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The preview SurfaceView is the first child of the content root. No real surface is
        // created here, so surfaceCreated is called on its callbacks manually.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 preview frame holds width*height luminance bytes plus half as many chroma
        // bytes; for example, 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All 255 makes a plain white frame with no code in it.
        Arrays.fill(frame, (byte) 255);

        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertFalse(activity.isFinishing());

        // The code is drawn as a square on the shorter side so it fits inside the frame.
        int side = Math.min(size.width, size.height);
        BitMatrix code = new QRCodeWriter().encode("https://host/page?id=7", BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Only the luminance plane is written, with row stride size.width: dark
                    // modules become 0 on the white field.
                    frame[y * size.width + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://host/page?id=7", shadowOf(activity).getResultIntent().getStringExtra("codedContent"));
    }
}

/*
 * Tests QR scanning end to end. The bridge asks for camera and storage permission and starts
 * CaptureActivity, which Robolectric builds and gives its preview surface. Preview frames are then
 * fed in through the shadow camera. A blank frame must leave the activity running, while a frame
 * carrying an encoded QR code must hand its text to the page, finish the activity and release the
 * camera.
 */
package com.welrarix.xingyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welrarix.xingyao.zxing.activity.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class QrScanTest extends AppTestBase {

    @Test
    public void scannedCodeReachesPage() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        bridge.call_qr_andriod();
        permissionRoundTrip();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView surface = capture.findViewById(R.id.preview_view);
        capture.surfaceCreated(surface.getHolder());
        // The activity's private `camera` field is read reflectively to reach its shadow.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame is a width×height luminance plane followed by half as many chroma bytes.
        // Filling it with 255 makes an all-white image with no code.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
        assertFalse(capture.isFinishing());

        // The code is drawn as a square whose side is the preview height, placed in the top-left
        // of the luminance plane. Each dark module sets its byte to 0. Rows are `size.width` bytes
        // long, so for a 640×480 preview the module at x=3, y=2 lands at 2×640+3 = 1283.
        BitMatrix code = new QRCodeWriter().encode("https://example.com/pay?id=7", BarcodeFormat.QR_CODE, size.height, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                if (code.get(x, y)) frame[y * size.width + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals("qr_text('https://example.com/pay?id=7')", lastJs());
        assertTrue(capture.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
    }
}

/*
 * Scans QR codes from live camera frames. The camera is opened in onResume and released in
 * onPause. The preview surface arrives independently through SurfaceHolder callbacks. Preview
 * starts from whichever of onResume or surfaceCreated runs second and finds the other already in
 * place. Each frame is decoded as luminance data by a QR reader. The first success broadcasts the
 * text within this app's package, releases the camera and closes the screen.
 */
package com.welrarix.xingyao.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welrarix.xingyao.R;

import java.io.IOException;

/**
 * 扫描二维码：后置摄像头预览，识别到后广播handleDecode_scan(result)并关闭
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder surfaceHolder;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() with no id opens the first back-facing camera. The preview callback is
        // attached before the preview starts, so the first frame is already delivered here.
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void startPreview() {
        try {
            // A failure to attach the surface is only logged, and startPreview still runs.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing the callback first stops frames from arriving for a camera that is about to
            // be released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field tells surfaceCreated and later releases that no camera is open.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Covers the case where the camera opened in onResume before the surface existed.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder keeps the next onResume from binding to a destroyed surface.
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The first width × height bytes of the frame are read as luminance over the full preview
        // size, with no crop and no mirroring, which matches the default NV21 preview layout.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            sendBroadcast(new Intent("handleDecode_scan").setPackage(getPackageName()).putExtra("result", result.getText()));
            // Releasing here clears the preview callback, so one scan yields one broadcast.
            releaseCamera();
            finish();
        } catch (ReaderException e) {
            // 本帧没有二维码，等下一帧
        }
    }
}

/*
 * Saves a remote image to shared storage once the user confirms in a dialog. After the save button
 * is tapped, Glide loads the URL as a Bitmap. The bitmap is then written as a timestamp-named PNG
 * into a folder named after the package under the external storage root, and the file is handed to
 * the media scanner. The mediaScanner field links scanMediaFile to its client callbacks, which
 * reach the connection through it.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {
    private Context context;
    private MediaScannerConnection mediaScanner;

    public ImageSaver(Context context) {
        this.context = context;
    }

    /**
     * 扫描、广播文件
     */
    private void scanMediaFile(final String path) {
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                mediaScanner.scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                mediaScanner.disconnect();
            }
        };
        // The field must be set before connect(), since onMediaScannerConnected and
        // onScanCompleted read it to scan and then disconnect.
        mediaScanner = new MediaScannerConnection(context, client);
        mediaScanner.connect();
    }

    public void saveImage(String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage("要保存图片吗？");
        builder.setTitle(" ");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("================", "onLongClick: " + url);
                // The write happens in onResourceReady, after Glide has delivered the bitmap; the
                // dialog click only starts the load.
                Glide.with(context).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        File folder = new File(Environment.getExternalStorageDirectory(), "/" + context.getPackageName());
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        //打开文件输出流
                        File imgFile = new File(folder.getAbsolutePath(), System.currentTimeMillis() + ".png");
                        boolean saved = false;
                        // saved turns true only when compress reports success; an exception or a
                        // false return both lead to the failure toast and no scan.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(imgFile, false)) {
                            // PNG is lossless, so the quality of 100 has no effect on the output.
                            if (resource.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                                fileOutputStream.flush();
                                saved = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!saved) {
                            ToastUtil.show(context, "保存失败");
                            return;
                        }
                        // Scanning registers the new file with MediaStore so gallery apps can list
                        // it.
                        scanMediaFile(imgFile.getAbsolutePath());
                        ToastUtil.show(context, "已保存到" + imgFile.getAbsolutePath());
                    }
                });
            }
        });
        builder.create().show();
    }
}

/*
 * Saves image bytes into a pictures folder on a background thread. The bytes are either downloaded
 * from a URL or decoded from a base64 data URI. Both paths end in save, which rejects null or
 * empty bytes, writes a file named by the current millisecond, and asks the media scanner to index
 * it. It then posts onSaved or onFailed to the main thread, so callers can touch views in either
 * callback. MediaUploader reuses writeFile for its own downloads.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把网络图片或base64图片保存到相册目录，并通知媒体库；回调在主线程
 */
public class DownloadHelper {

    public interface DownloadCallback {
        void onSaved(SavedFile file);

        void onFailed(String error);
    }

    /**
     * 已保存的文件
     */
    public static class SavedFile {
        public final File file;

        SavedFile(File file) {
            this.file = file;
        }
    }

    private final Context context;
    /**
     * Bound to the main looper so callbacks posted from the worker threads run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadHelper(Context context) {
        this.context = context;
    }

    public void downloadFile(final String url, final DownloadCallback callback) {
        // The extension is taken from the URL. Null or empty bytes from the download end in
        // onFailed rather than an exception.
        new Thread(() -> save(new WeChatShare(context).downloadBytes(url), FileExtensionUtils.getFileExtension(url), callback)).start();
    }

    /**
     * dataUri形如 data:image/png;base64,xxxx ，只解码逗号后的部分
     */
    public void saveText(final String dataUri, final DownloadCallback callback) {
        new Thread(() -> {
            byte[] bytes = null;
            try {
                // Invalid base64 is caught and leaves bytes null, so save reports failure instead
                // of the thread dying.
                bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Example: for data:image/jpeg;base64,... the header is data:image/jpeg, and the
            // extension after the slash is jpeg. Without a semicolon the header is empty,
            // indexOf('/') is -1, substring(0) stays empty, and writeFile falls back to png.
            String header = dataUri.substring(0, Math.max(0, dataUri.indexOf(';')));
            save(bytes, header.substring(header.indexOf('/') + 1), callback);
        }).start();
    }

    private void save(byte[] bytes, String extension, DownloadCallback callback) {
        try {
            if (bytes == null || bytes.length == 0) {
                throw new IOException("下载失败");
            }
            // Any IOException from writing, including the empty-bytes case above, becomes the
            // onFailed message.
            File file = writeFile(new StorageDirs(context).getPicturesDir(true), extension, bytes);
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            mainHandler.post(() -> callback.onSaved(new SavedFile(file)));
        } catch (IOException e) {
            mainHandler.post(() -> callback.onFailed(e.getMessage()));
        }
    }

    /**
     * 以当前毫秒数命名写入dir，无扩展名时用png
     */
    static File writeFile(String dir, String extension, byte[] bytes) throws IOException {
        File folder = new File(dir);
        // mkdirs' result is not checked. If the folder cannot be created, opening the stream
        // throws IOException, which the caller turns into a failure.
        folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + "." + (TextUtils.isEmpty(extension) ? "png" : extension));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}

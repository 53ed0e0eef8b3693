/*
 * Downloads each URL on a worker thread into the folder returned by getPicturesDir(false), turning
 * each written file into a shareable Uri. It then returns to the UI thread to open the system
 * share chooser. A URL that fails to download or write is skipped. Only when none succeed does the
 * user get a failure toast instead of the chooser.
 */
package com.welrarix.xingyao;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载图片到缓存目录，再用系统分享面板分享
 */
public class MediaUploader {
    private final Activity activity;

    public MediaUploader(Activity activity) {
        this.activity = activity;
    }

    public void upload(final List<String> urls) {
        new Thread(() -> {
            ArrayList<Uri> uris = new ArrayList<>();
            String dir = new StorageDirs(activity).getPicturesDir(false);
            WeChatShare downloader = new WeChatShare(activity);
            for (String url : urls) {
                byte[] bytes = downloader.downloadBytes(url);
                try {
                    // A null download is skipped silently; a write error is logged and skipped, so
                    // one bad URL does not stop the rest.
                    if (bytes != null) {
                        File file = DownloadHelper.writeFile(dir, FileExtensionUtils.getFileExtension(url), bytes);
                        uris.add(PictureFileUtils.parUri(activity, file));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The chooser and toast must be started on the UI thread, so the collected list is
            // handed over only after every URL has been tried.
            activity.runOnUiThread(() -> share(uris));
        }).start();
    }

    private void share(ArrayList<Uri> uris) {
        if (uris.isEmpty()) {
            ToastUtil.show(activity, "下载失败");
            return;
        }
        // One image uses ACTION_SEND with a single stream extra; two or more use
        // ACTION_SEND_MULTIPLE with a Uri list, as each action expects.
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // Lets whichever app the user picks read the shared Uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享"));
    }
}

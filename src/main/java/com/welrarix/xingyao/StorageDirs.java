/*
 * Resolves the app's pictures and documents directories, and on older Android versions creates
 * them. From Android 10 on, both come from the app-specific external files area. Below that, they
 * sit under a folder at the external storage root named after the last package segment, and the
 * pictures cache folder also gets a .nomedia file.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageDirs {
    private Context context;
    private String appName;

    public StorageDirs(Context context) {
        this.context = context;
        appName = context.getPackageName();
        // Keeps only the text after the last dot, so "com.example.viewer" becomes "viewer"; a name
        // without dots is kept whole.
        appName = appName.substring(appName.lastIndexOf(".") + 1);
    }

    /**
     * 获取图片目录
     *
     * @param nomedia 是否仅创建 “/<app name>/Pictures” 目录，为 false 时使用其下带 .nomedia 的 cache 目录
     */
    public String getPicturesDir(boolean nomedia) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File imageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir can return null when shared storage is unavailable, in which
            // case an empty string is returned; the nomedia flag has no effect on this branch.
            return imageDir != null ? imageDir.getAbsolutePath() : "";
        } else {
            if (nomedia) {
                String imageDir = Environment.getExternalStorageDirectory() + "/" + appName + "/" + Environment.DIRECTORY_PICTURES;
                File folder = new File(imageDir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                return folder.getAbsolutePath();
            } else {
                String imageDir = Environment.getExternalStorageDirectory() + "/" + appName + "/" + Environment.DIRECTORY_PICTURES + "/cache";
                File folder = new File(imageDir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The .nomedia marker tells the media scanner to skip this folder's images.
                createNoMediaFile(imageDir);
                return imageDir;
            }
        }
    }

    private void createNoMediaFile(String dirPath) {
        File noMediaFile = new File(dirPath, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                // A failed creation is only printed, and the caller still returns the directory
                // path.
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取实际文档目录
     */
    public String getDocumentsDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            return dir != null ? dir.getAbsolutePath() : "";
        } else {
            String documentsDir = Environment.getExternalStorageDirectory() + "/" + appName + "/" + Environment.DIRECTORY_DOCUMENTS;
            File folder = new File(documentsDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            return folder.getAbsolutePath();
        }
    }
}

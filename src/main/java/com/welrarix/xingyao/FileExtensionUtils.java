/*
 * Extracts a lower-case file extension from a URL or local path by cutting off the fragment, query
 * and directory parts in turn.
 */
package com.welrarix.xingyao;

import android.text.TextUtils;

/**
 * 获取文件扩展名
 */
public class FileExtensionUtils {
    /**
     * 根据url或本地路径获取文件扩展名，不包含"."
     */
    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) return "";
        int lastIndex = url.lastIndexOf('#');
        if (lastIndex > 0)
            url = url.substring(0, lastIndex);
        lastIndex = url.lastIndexOf('?');
        if (lastIndex > 0)
            url = url.substring(0, lastIndex);
        lastIndex = url.lastIndexOf('/');
        if (lastIndex >= 0)
            url = url.substring(lastIndex + 1);
        if (url.isEmpty()) return "";
        lastIndex = url.lastIndexOf('.');
        if (lastIndex < 0)
            return "";
        return url.substring(lastIndex + 1).toLowerCase();
    }
}

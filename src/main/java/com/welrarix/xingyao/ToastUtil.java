/*
 * Shows a short toast directly on the main thread. From any other thread it reposts the same call
 * to the main looper, where the first branch then runs.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 短提示，可在任意线程调用
 */
public class ToastUtil {
    public static void show(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> show(context, message));
        }
    }
}

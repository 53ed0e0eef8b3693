/*
 * Shared activity base that wraps two platform flows: runtime permission requests and starting
 * another screen for a result. requestAppPermissions asks only for permissions not yet held. It
 * reports success through the overridable onPermissionGranted hook, either at once or after the
 * system answers. launchForResult stores a single callback and fires one launcher that is
 * registered when the activity is constructed. A later launch overwrites a pending callback, so
 * only the newest caller hears the result.
 */
package com.welrarix.xingyao;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请与页面结果的公共基类
 */
public class BaseActivity extends AppCompatActivity {
    // 当前launchForResult的回调
    private ActivityResultCallback<ActivityResult> resultCallback;

    // 启动前注册的唯一launcher
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // The callback is copied and the field cleared before invoking it. If the callback
                // starts another launch from inside itself, its new callback is not wiped out, and
                // each stored callback runs at most once.
                ActivityResultCallback<ActivityResult> callback = resultCallback;
                resultCallback = null;
                if (callback != null) {
                    callback.onActivityResult(result);
                }
            });

    /**
     * 申请尚未授予的权限，全部授予后回调onPermissionGranted(code)
     */
    public void requestAppPermissions(String[] permissions, int code) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // If nothing is missing, the hook fires synchronously with the caller's code, and no
        // dialog is shown.
        if (missing.isEmpty()) {
            onPermissionGranted(code);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // allGranted treats an empty result array as not granted. An interrupted or dismissed
        // request therefore never reaches onPermissionGranted, and a denial is simply ignored
        // here.
        if (PermissionActivity.allGranted(grantResults)) {
            onPermissionGranted(requestCode);
        }
    }

    /**
     * 权限全部授予
     */
    public void onPermissionGranted(int code) {
    }

    /**
     * 启动页面并把结果交给callback
     */
    public void launchForResult(Intent intent, ActivityResultCallback<ActivityResult> callback) {
        // The callback must be stored before launching, because the launcher's handler reads the
        // field when the result comes back.
        resultCallback = callback;
        resultLauncher.launch(intent);
    }
}

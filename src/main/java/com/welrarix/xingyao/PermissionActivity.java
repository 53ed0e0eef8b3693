/*
 * Sets no content view. It checks the permissions passed in the PERMISSIONS extra, asks the system
 * only when some are missing, and then finishes. When everything is already held, onCreate calls
 * onRequestPermissionsResult itself, so both paths share one exit. That exit either sets RESULT_OK
 * with the incoming data extra echoed back, or leaves the default cancelled result.
 */
package com.welrarix.xingyao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 申请PERMISSIONS中的权限：全部授予时带着data返回RESULT_OK，否则RESULT_CANCELED
 */
public class PermissionActivity extends Activity {

    static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Any denial returns false. An empty results array also counts as not granted, so an
        // interrupted request never yields RESULT_OK.
        return grantResults.length > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("PERMISSIONS");
        // The PERMISSIONS extra is required; without it the array is null at this point.
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
        }
        if (allGranted(grantResults)) {
            onRequestPermissionsResult(0, permissions, grantResults);
        } else {
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (allGranted(grantResults)) {
            setResult(RESULT_OK, new Intent().putExtra("data", getIntent().getStringExtra("data")));
        }
        // Finishing without calling setResult leaves RESULT_CANCELED for the caller.
        finish();
    }
}

/*
 * Robolectric tests of MainActivity's page bridge, web clients and back handling, built on
 * AppTestBase's started activity, its WebView and its bridge object. Each test calls a bridge or
 * activity entry point and checks a visible effect: the last JavaScript evaluated, a toast, a
 * started intent, a dialog, or files on disk. Work that runs on other threads is awaited with
 * waitFor. Permission flows are driven either by permissionRoundTrip or by calling
 * onRequestPermissionsResult directly on the activity.
 */
package com.welrarix.xingyao;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class BridgeJobsTest extends AppTestBase {

    @Test
    public void platformIsReported() {
        bridge.getPlatform();
        // The platform tag is passed back to the page as the argument of platformCallback.
        assertEquals("platformCallback('qttx')", lastJs());
    }

    @Test
    public void deviceIdOnlyOncePhoneStateIsGranted() {
        bridge.callAndroidImie();
        idle();
        // Without the permission, the bridge starts PermissionActivity for a result rather than
        // answering the page.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
        // Building that screen from the same intent shows that it requests READ_PHONE_STATE alone.
        assertArrayEquals(new String[]{READ_PHONE_STATE}, shadowOf(permission).getLastRequestedPermission().requestedPermissions);
        // A denial finishes the screen with RESULT_CANCELED.
        permission.onRequestPermissionsResult(0, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(permission.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permission).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Handing the cancelled result back to MainActivity must call nothing on the page.
        assertNull(lastJs());

        // JsBridge reads android_id through Settings.System, which Android forwards to Settings.Secure; Robolectric does not.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // With the permission held, the round trip short-circuits to RESULT_OK, and the page
        // receives the id written just above.
        grant(READ_PHONE_STATE);
        bridge.callAndroidImie();
        permissionRoundTrip();
        assertEquals("getDeviceId('a1b2c3')", lastJs());
    }

    @Test
    public void backGoesBackThenWarnsThenCloses() {
        // With history available, back navigates the WebView exactly once and does not finish.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // Without history, the first back only shows the logout tip toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.logoutTip), lastToast());
        assertFalse(activity.isFinishing());
        // A second back press right after finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenAppsOrLoadInWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A true return means the app handled the link itself. A phone link goes to another app as
        // ACTION_VIEW carrying the same data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // A WeChat payment page is loaded with a Referer header set to the app's base URL. Only
        // the header is checked here, not the return value.
        client.shouldOverrideUrlLoading(webView, request("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?id=1"));
        assertEquals("http://app.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // A link on the app's own host is loaded in place and starts no outside activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://app.example/list")));
        assertEquals("http://app.example/list", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A link to another host leaves the WebView on its previous page and is opened through an
        // outside intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")));
        assertEquals("http://app.example/list", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://other.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void resumeOnBlankPageRestartsAtHome() {
        // A blank page at resume makes the activity relaunch itself, with the base URL in the url
        // extra, and finish this instance.
        webView.loadUrl("about:blank");
        activity.onPause();
        activity.onResume();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("http://app.example", restart.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertShowsMessageAndSureConfirms() {
        // A one-element array lets the lambda record whether the JsResult was confirmed.
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // The chrome client turns a page alert into an AlertDialog showing the message, with the
        // sure string on its positive button.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://app.example", "余额不足", result);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("余额不足", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.sure), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Clicking the positive button confirms the JsResult and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void longPressOnImageAsksStorageThenSavesPng() throws Exception {
        File image = new File(activity.getCacheDir(), "page.png");
        // An 8 × 8 solid red bitmap, so any pixel of the saved copy can be checked later.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The long-press hit test reports an image whose source is this file's path.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image.getPath()));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        // A long press first asks MainActivity itself for storage permission.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Request code 100 answered with a denial must show no save dialog.
        activity.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());

        // The save folder is named after the package, directly under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        folder.getParentFile().mkdirs();
        Files.write(folder.toPath(), new byte[0]); // a file where the folder goes: the PNG cannot be written
        // Once granted, a confirmation dialog appears. Confirming it while a file blocks the
        // folder path ends in the failure toast.
        activity.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving runs off the main thread, so the toast is polled for.
        waitFor(() -> "保存失败".equals(lastToast()));
        // Removing the blocking file lets the next save create the folder.
        folder.delete();

        activity.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly one file appears. It ends in .png and keeps the red pixel, so the image bytes
        // were copied intact.
        waitFor(() -> folder.list() != null && folder.list().length == 1);
        File saved = folder.listFiles()[0];
        assertTrue(saved.getName().endsWith(".png"));
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(4, 4));
    }

    @Test
    public void cacheSizeInKilobytesAndCleanEmptiesIt() throws Exception {
        // Cleaning first gives an empty starting cache.
        bridge.callAndroidCleanCache();
        Files.write(new File(activity.getCacheDir(), "page.bin").toPath(), new byte[12800]);
        bridge.callAndroidCacheSize();
        // 12800 bytes / 1024 = 12.5, reported with two decimals as 12.50KB.
        assertEquals("getCacheSizeCallBack('12.50KB')", lastJs());

        bridge.callAndroidCleanCache();
        bridge.callAndroidCacheSize();
        // After cleaning, the size reads 0B with no decimals.
        assertEquals("getCacheSizeCallBack('0B')", lastJs());
    }

    @Test
    public void clipboardTextGoesBackAndEmptySendsNothing() {
        bridge.call_clipboard_andriod();
        // With an empty clipboard, nothing is sent to the page.
        assertNull(lastJs());
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("t", "邀请码 8848"));
        bridge.call_clipboard_andriod();
        // Plain clipboard text comes back verbatim as the argument of call_clipboard_back.
        assertEquals("call_clipboard_back('邀请码 8848')", lastJs());
    }
}

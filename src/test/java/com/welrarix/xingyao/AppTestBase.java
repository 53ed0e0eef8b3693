package com.welrarix.xingyao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity through its launcher intent; the helpers drive the page's bridge the way the app joins it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected WebView webView;
    protected JsBridge bridge;

    @Before
    public void startMainActivity() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_container)).getChildAt(0)).getChildAt(0);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("android");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last page function the app called, after the main looper ran. */
    protected String lastJs() {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected static String lastToast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs the PermissionActivity that the bridge started and hands its result back to MainActivity. */
    protected Activity permissionRoundTrip() {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
        shadowOf(activity).receiveResult(request.intent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
        idle();
        return permission;
    }

    /** Idles the main looper until the condition holds (work on other threads posts back to it), 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A main-frame GET request for the WebViewClient. */
    protected static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

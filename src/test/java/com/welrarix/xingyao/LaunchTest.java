/*
 * Tests the launch of the main activity: the splash image, the home URL loaded into the WebView
 * with the bridge attached, and the error view. The tests call the shadow's WebViewClient
 * directly, as the WebView would. This shows the error view after a main-frame load error and
 * hides it again once a reload finishes cleanly.
 */
package com.welrarix.xingyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsSplashAndLoadsHomeUrlWithBridge() {
        assertNotNull(activity.findViewById(R.id.iv_src));
        assertEquals("http://app.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://app.example");
        // The splash is checked as removed only after the page has finished and 2000 ms of
        // main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(activity.findViewById(R.id.iv_src));
    }

    @Test
    public void mainFrameErrorShowsTipAndTapReloads() {
        TextView tip = activity.findViewById(R.id.tvError);
        View errorView = (View) tip.getParent();
        assertEquals(View.GONE, errorView.getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A host-lookup error is reported for the main URL, then the page finishes. The view is
        // checked only after both steps.
        client.onReceivedError(webView, request("http://app.example"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client.onPageFinished(webView, "http://app.example");
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(activity.getString(R.string.errorTip), tip.getText().toString());

        // Tapping the error view reloads the WebView once. A following start and finish with no
        // error in between hides the view again.
        errorView.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        client.onPageStarted(webView, "http://app.example", null);
        client.onPageFinished(webView, "http://app.example");
        assertEquals(View.GONE, errorView.getVisibility());
    }
}

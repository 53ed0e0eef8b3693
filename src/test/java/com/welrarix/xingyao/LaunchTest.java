package com.welrarix.xingyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsSplashAndLoadsHomeUrlWithBridge() {
        assertNotNull(activity.findViewById(R.id.iv_src));
        assertEquals("http://app.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://app.example");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        assertNull(activity.findViewById(R.id.iv_src));
    }
}

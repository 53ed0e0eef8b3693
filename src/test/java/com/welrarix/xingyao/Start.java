package com.welrarix.xingyao;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The README's start command (kept out of the test run): launches the app and prints what it shows. */
public class Start extends AppTestBase {
    @Test
    public void start() {
        System.out.println("Started " + activity.getLocalClassName() + ": WebView in layout_container loading "
                + shadowOf(webView).getLastLoadedUrl() + ", splash "
                + (activity.findViewById(R.id.iv_src) != null ? "shown" : "gone") + ", bridge 'android' "
                + (bridge != null ? "added" : "missing"));
    }
}

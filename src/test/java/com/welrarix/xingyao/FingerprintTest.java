/*
 * Tests the page bridge's fingerprint calls against Robolectric's fingerprint manager. The helper
 * `fingers` sets whether hardware is present and how many fingerprints are enrolled. Each test
 * then calls a bridge method and checks the toast, the dialog or the JavaScript that the activity
 * evaluated in the WebView. `activity`, `bridge`, `webView` and the `lastToast`, `lastJs` and
 * `idle` helpers are inherited from AppTestBase.
 */
package com.welrarix.xingyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

public class FingerprintTest extends AppTestBase {

    /**
     * Declares the fingerprint system feature and configures the activity's fingerprint manager
     * through its shadow. It returns the shadow so a test can later drive authentication results.
     * A second call reconfigures the same manager, which is how
     * `enrolmentAndSupportFollowHardware` switches from working hardware to none.
     */
    private ShadowFingerprintManager fingers(boolean hardware, int enrolled) {
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.fingerprint", true);
        ShadowFingerprintManager fp = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(hardware);
        fp.setDefaultFingerprints(enrolled);
        return fp;
    }

    @Test
    public void noneEnrolledToastsWithoutDialog() {
        fingers(true, 0);
        bridge.showFingerprintDialogByAndroid();
        assertEquals("您还未添加过指纹", lastToast());
        // With hardware but nothing enrolled, the bridge only toasts and never builds a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogReportsMissMatchAndCancel() {
        ShadowFingerprintManager fp = fingers(true, 1);
        bridge.showFingerprintDialogByAndroid();
        // Runs pending main-looper work before the latest dialog is looked up.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A failed match reports '0' to the page but keeps the dialog open, so the user can try
        // again.
        fp.authenticationFails();
        assertEquals("verifyResultByAndroidCallback('0')", lastJs());
        assertTrue(dialog.isShowing());
        fp.authenticationSucceeds();
        // A match reports '1' and then asks the page to log in, and the dialog closes. The two
        // assertions read the two page calls in that order.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("verifyResultByAndroidCallback('1')", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("loginByAndroidCallback()", lastJs());
        assertFalse(dialog.isShowing());

        bridge.showFingerprintDialogByAndroid();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        // A second dialog is dismissed through its own cancel button rather than by
        // authenticating.
        dialog.findViewById(R.id.tv_fingerprint_cancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void enrolmentAndSupportFollowHardware() {
        fingers(true, 1);
        bridge.isNoneEnrolledByAndroid();
        assertEquals("isNoneEnrolledByAndroidCallback('1')", lastJs());
        bridge.isSupportFingerprintByAndroid();
        assertEquals("isSupportFingerprintByAndroidCallback('1')", lastJs());
        // With hardware and one enrolled print, both queries answer '1'. Switching to no hardware
        // and nothing enrolled turns both answers to '0'.
        fingers(false, 0);
        bridge.isNoneEnrolledByAndroid();
        assertEquals("isNoneEnrolledByAndroidCallback('0')", lastJs());
        bridge.isSupportFingerprintByAndroid();
        assertEquals("isSupportFingerprintByAndroidCallback('0')", lastJs());
    }
}

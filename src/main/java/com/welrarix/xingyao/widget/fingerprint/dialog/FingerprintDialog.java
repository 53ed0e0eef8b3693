/*
 * Shows a dialog and, in the same call, starts a fingerprint scan through
 * FingerprintManagerCompat. The dialog's hint line reflects each scan event. Colors, cancelability
 * and the callback are read inside show(), so they must be set first. The callback must not be
 * null, because every event calls it without a check. Both the cancel button and dialog
 * cancellation route to cancel(), which fires the cancellation signal first so that errors
 * reported afterwards are suppressed.
 */
package com.welrarix.xingyao.widget.fingerprint.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.welrarix.xingyao.R;
import com.welrarix.xingyao.widget.fingerprint.FingerprintCallback;

/**
 * 指纹验证对话框：显示时开始验证
 */
public class FingerprintDialog {
    private final Activity activity;
    /**
     * hintColor and textColor default to 0, a fully transparent color, if their setters are never
     * called.
     */
    private int hintColor;
    private int textColor;
    private boolean cancelable;
    private FingerprintCallback callback;
    private AlertDialog dialog;
    private TextView hintView;
    private CancellationSignal cancellationSignal;

    public FingerprintDialog(Activity activity) {
        this.activity = activity;
    }

    public void setHintColor(int hintColor) {
        this.hintColor = hintColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_fingerprint, null);
        ((TextView) view.findViewById(R.id.tv_fingerprint_title)).setTextColor(textColor);
        hintView = view.findViewById(R.id.tv_fingerprint_hint);
        hintView.setTextColor(hintColor);
        view.findViewById(R.id.tv_fingerprint_cancel).setOnClickListener(v -> cancel());
        // Setting cancelable to true lets back or an outside tap cancel the dialog, which then
        // reaches cancel() through the listener below.
        dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(cancelable).create();
        dialog.setOnCancelListener(d -> cancel());
        dialog.show();

        // A new signal is created on each show(), and cancel() relies on it existing. cancel() is
        // only reachable after show() has assigned it.
        cancellationSignal = new CancellationSignal();
        // A null crypto object means the scan only checks for an enrolled finger, without
        // unlocking any key. Flags are 0.
        FingerprintManagerCompat.from(activity).authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                callback.onMatched();
                // The dialog is dismissed before onSucceeded, so it is already gone when the
                // caller reacts to success.
                dialog.dismiss();
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match leaves the scan running; only the hint text changes
                // and the dialog stays open.
                hintView.setText("指纹不匹配，请重试");
                callback.onNotMatched();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // After cancel(), the error the scanner reports for the cancellation must not
                // overwrite the hint or reach onError.
                if (!cancellationSignal.isCanceled()) {
                    hintView.setText(errString);
                    callback.onError();
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                hintView.setText(helpString);
                callback.onHelp();
            }
        }, null);
    }

    private void cancel() {
        // The signal is marked cancelled before anything else, so the error check above already
        // sees isCanceled() when the scanner reports.
        cancellationSignal.cancel();
        callback.onCancel();
        // dismiss does not fire the cancel listener, so one cancellation produces exactly one
        // onCancel.
        dialog.dismiss();
    }
}

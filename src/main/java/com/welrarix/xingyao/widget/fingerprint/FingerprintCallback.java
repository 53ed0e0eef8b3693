/*
 * Events FingerprintDialog reports. On a match, onMatched fires before the dialog is dismissed and
 * onSucceeded fires after.
 */
package com.welrarix.xingyao.widget.fingerprint;

/**
 * 指纹验证结果
 */
public interface FingerprintCallback {
    // 验证通过且对话框已关闭
    void onSucceeded();

    void onMatched();

    void onNotMatched();

    void onError();

    void onCancel();

    void onHelp();
}

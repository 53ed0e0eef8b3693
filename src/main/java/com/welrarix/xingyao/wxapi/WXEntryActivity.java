/*
 * Receives WeChat's callback intent, lets the SDK dispatch it to onResp, and finishes immediately.
 * Payment results are always broadcast, with a SUCCESS, CANCEL or FAIL status. Login and share
 * responses are broadcast only when they succeed, and a login broadcast carries the auth code.
 * Every broadcast is limited to this app's package.
 */
package com.welrarix.xingyao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调：登录(action_login)、分享(action_share)、支付(action_pay)的结果转成广播
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = null;
        // The payment check comes before the error filter, so failed or cancelled payments still
        // produce a broadcast.
        if (resp instanceof PayResp) {
            String status = resp.errCode == BaseResp.ErrCode.ERR_OK ? "SUCCESS"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "CANCEL" : "FAIL";
            intent = new Intent("action_pay").putExtra("status", status);
        } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // Non-payment failures, including a user cancel, are dropped without any broadcast.
            return;
        } else if (resp instanceof SendAuth.Resp) {
            intent = new Intent("action_login").putExtra("code", ((SendAuth.Resp) resp).code);
        } else if (resp instanceof SendMessageToWX.Resp) {
            intent = new Intent("action_share");
        }
        // Response types not matched above leave intent null and send nothing.
        if (intent != null) {
            sendBroadcast(intent.setPackage(getPackageName()));
        }
    }
}

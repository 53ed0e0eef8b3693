/*
 * Tests the answers that come back from WeChat and Alipay, and JPush alias handling. `answer`
 * sends a response through the WeChat SDK's MMessageActV2 channel, as WeChat would, then builds
 * the started entry activity so it handles the intent, and returns the page's last JavaScript
 * call. Alipay outcomes are set through `PayTask.setResultStatus`, and aliases are read back from
 * JPushInterface by the sequence that AliasUtil derives from the user id.
 */
package com.welrarix.xingyao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.welrarix.xingyao.wxapi.WXEntryActivity;
import com.welrarix.xingyao.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeChatPushTest extends AppTestBase {

    /** WeChat's answer, sent through the SDK's own channel to the entry activity, which handles it. */
    private String answer(Class<? extends Activity> entry, BaseResp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = activity.getPackageName();
        a.targetClassName = entry.getName();
        a.content = "weixin://sendresp";
        a.bundle = b;
        // `send` starts the target entry activity with the answer in its intent. Building that
        // intent's activity is what makes the answer be handled.
        MMessageActV2.send(activity, a);
        Robolectric.buildActivity(entry, shadowOf(activity).getNextStartedActivity()).setup();
        return lastJs();
    }

    private String alias(String id) {
        // Looks the alias up under the same sequence the app derives from the id.
        return JPushInterface.getAlias(AliasUtil.getSequence(id));
    }

    @Test
    public void noWeChatToastsAndSendsNothing() {
        // Without WeChat, the login call and the pay call each toast, giving two toasts, and
        // neither starts an activity or calls the page.
        bridge.appWxLoginForAndroid();
        bridge.call_wx_andriod("{\"appid\":\"wx1\"}");
        assertEquals("您未安装微信", lastToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(lastJs());
    }

    @Test
    public void loginAnswerGivesPageTheCode() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // A denied login gives the page no call at all; only errCode 0 passes the code on.
        assertNull(answer(WXEntryActivity.class, resp));
        resp.errCode = 0;
        assertEquals("gainAppWxLogin('c1')", answer(WXEntryActivity.class, resp));
    }

    @Test
    public void shareAnswerGivesPageTheShareInfo() {
        // A share is started first, so the entry activity has share info to report. thumbUrl is
        // empty because no image was given, and extra carries the uid.
        bridge.sharingForAndroidBySDK("{\"uid\":\"7\",\"link\":\"http://s\",\"content\":\"D\",\"title\":\"T\"}");
        idle();
        assertEquals("shareBySDK('{\"webpageUrl\":\"http://s\",\"title\":\"T\",\"thumbUrl\":\"\",\"description\":\"D\",\"extra\":\"7\"}')",
                answer(WXEntryActivity.class, new SendMessageToWX.Resp()));
    }

    @Test
    public void payAnswersGivePayCallback() {
        PayResp resp = new PayResp();
        // A fresh PayResp has errCode 0, which maps to SUCCESS; user cancel maps to CANCEL and a
        // general error to FAIL.
        assertEquals("payCallback('SUCCESS')", answer(WXPayEntryActivity.class, resp));
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertEquals("payCallback('CANCEL')", answer(WXPayEntryActivity.class, resp));
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        assertEquals("payCallback('FAIL')", answer(WXPayEntryActivity.class, resp));
    }

    @Test
    public void alipayAnswersGivePayCallback() throws InterruptedException {
        // The "4000" case runs with the default status without setting it. The finally block
        // restores that default for other tests.
        String[][] cases = {{"4000", "FAIL"}, {"9000", "SUCCESS"}, {"6001", "CANCEL"}};
        try {
            for (String[] c : cases) {
                if (!c[0].equals("4000")) PayTask.setResultStatus(c[0]);
                String before = lastJs();
                bridge.call_ali_andriod("order");
                // Polls up to 500 × 10 ms for the page's last call to change. This works only
                // because each expected callback differs from the one before it.
                for (int i = 0; i < 500 && java.util.Objects.equals(before, lastJs()); i++) Thread.sleep(10);
                assertEquals("payCallback('" + c[1] + "')", lastJs());
            }
        } finally {
            PayTask.setResultStatus("4000");
        }
    }

    @Test
    public void registrationThenLoginSetsAliasAndLogoutRemovesIt() {
        bridge.callAndroidLogined("u1");
        idle();
        assertEquals("u1", alias("u1"));
        bridge.callAndroidLogouted("u1");
        assertNull(alias("u1"));
        // Logging out removes the alias and stops push.
        assertTrue(JPushInterface.isPushStopped(activity));
    }

    @Test
    public void loginBeforeRegistrationSetsAliasOnceIdArrives() {
        // the app starts again (the first page gone) and JPush has not registered yet
        activity.unregisterReceiver(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("LOGINED")).get(0));
        startMainActivity();
        bridge.callAndroidLogined("u2");
        idle();
        assertNull(alias("u2"));
        // `init` broadcasts a registration id. Only once that id arrives is the alias for the
        // earlier login set.
        JPushInterface.init(activity.getApplication());
        idle();
        assertEquals("u2", alias("u2"));
    }
}

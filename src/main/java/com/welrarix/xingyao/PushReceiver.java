/*
 * Relays the JPush registration id as a JPUSH_REGISTER broadcast. setPackage limits delivery to
 * this app's own receivers.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 极光推送注册成功后把registrationId交给MainActivity
 */
public class PushReceiver extends JPushMessageReceiver {
    @Override
    public void onRegister(Context context, String registrationId) {
        context.sendBroadcast(new Intent("JPUSH_REGISTER").setPackage(context.getPackageName())
                .putExtra("registrationId", registrationId));
    }
}

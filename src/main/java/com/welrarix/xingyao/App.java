/*
 * Application subclass whose startup initializes the JPush SDK once per process, before any
 * activity is created.
 */
package com.welrarix.xingyao;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 初始化极光推送
        JPushInterface.init(this);
    }
}

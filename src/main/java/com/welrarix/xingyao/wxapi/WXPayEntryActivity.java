package com.welrarix.xingyao.wxapi;

/**
 * 微信支付回调，结果由WXEntryActivity转成action_pay广播
 */
public class WXPayEntryActivity extends WXEntryActivity {
}

/*
 * Entry point for WeChat payment callbacks, inheriting all behaviour from AbsWXPayCallbackActivity
 * unchanged.
 */
package cn.torsara.hirebate.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}

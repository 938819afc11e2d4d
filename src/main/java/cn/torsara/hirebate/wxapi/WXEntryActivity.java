/*
 * Entry point for WeChat OAuth callbacks, inheriting all behaviour from AbsWXCallbackActivity
 * unchanged.
 */
package cn.torsara.hirebate.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}

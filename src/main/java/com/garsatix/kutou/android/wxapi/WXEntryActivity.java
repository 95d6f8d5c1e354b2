/*
 * Empty subclass of WXCallbackActivity; all of its behaviour comes from that base class.
 */
package com.garsatix.kutou.android.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}

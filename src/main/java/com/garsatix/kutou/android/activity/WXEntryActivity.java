/*
 * Entry activity that inherits every behavior from WXCallbackActivity unchanged.
 */
package com.garsatix.kutou.android.activity;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {}

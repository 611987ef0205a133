/*
 * Inherits everything from WXCallbackActivity and adds no members.
 */
package com.pelredor.neo.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}

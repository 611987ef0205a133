/*
 * Stand-in for the unserved Umeng share SDK (com.umeng.socialize): the activity that WeChat
 * returns a share or sign-in result to. No WeChat service exists here, so it only closes itself.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

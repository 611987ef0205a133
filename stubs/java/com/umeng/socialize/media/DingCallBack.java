/*
 * Stand-in for the unserved Umeng share SDK (com.umeng.socialize): the activity that DingTalk
 * returns a share result to. No share service exists here, so it only closes itself.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class DingCallBack extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

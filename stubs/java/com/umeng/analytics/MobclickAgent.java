/*
 * Stand-in for the unserved Umeng analytics SDK (com.umeng.analytics): no statistics are sent;
 * the calls only let the screens run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }
}

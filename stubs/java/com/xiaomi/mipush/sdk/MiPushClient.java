/*
 * Stand-in for the unserved Xiaomi push SDK (com.xiaomi.mipush.sdk): no push service exists
 * here, so topic calls do nothing.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void unsubscribe(Context context, String topic, String category) {
    }
}

/*
 * Stand-in for the unserved Xiaomi push SDK (com.xiaomi.mipush.sdk): the receiver of what the
 * push service broadcasts (action "com.xiaomi.mipush.RECEIVE_MESSAGE" in the manifest). A
 * broadcast with the extra "command" is a command's answer and goes to onCommandResult; any
 * other one is a message whose extras "content" and "topic" make the MiPushMessage that goes to
 * onReceiveMessage. A test sends the same broadcast.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("command")) {
            onCommandResult(context, new MiPushCommandMessage());
        } else {
            onReceiveMessage(context, new MiPushMessage(intent.getStringExtra("content"),
                    intent.getStringExtra("topic")));
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}

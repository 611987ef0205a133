package com.pelredor.neo.Receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes the activity that it was made for. Each screen of a multi-step account flow (sign-in,
 * registration, password reset, binding an email) registers one for its flow's action ("close
 * login and register", "close reset password", "close bind email") from onCreate to onDestroy;
 * when the last step succeeds it broadcasts that action and every open screen of the flow closes.
 * The action is chosen by the IntentFilter that the activity registers it with.
 */
public class CloseActivityReceiver extends BroadcastReceiver {

    private final Activity activity;

    public CloseActivityReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}

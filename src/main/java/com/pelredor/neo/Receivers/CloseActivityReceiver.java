package com.pelredor.neo.Receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * Finishes the activity that registered it. Each screen of a multi-step account flow (sign-in,
 * registration, password reset, binding an email) registers one for its flow's action ("close
 * login and register", "close reset password", "close bind email") from onCreate to onDestroy;
 * when the last step succeeds it broadcasts that action and every open screen of the flow closes.
 * The action is chosen by the IntentFilter that the activity registers it with.
 */
public class CloseActivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver registered through an Activity gets that Activity as its context.
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == null || base == c) break;
            c = base;
        }
        if (c instanceof Activity && !((Activity) c).isFinishing()) {
            ((Activity) c).finish();
        }
    }
}

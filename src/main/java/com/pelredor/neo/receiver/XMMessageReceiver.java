/*
 * Handles pass-through push messages: a JSON payload with a tid opens that conversation, and a
 * message on the newbie topic ends that subscription and records a flag.
 */
package com.pelredor.neo.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.ConversationActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class XMMessageReceiver extends PushMessageReceiver {
	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		try {
			// Content that is not JSON throws here, which also skips the topic check below.
			JSONObject json = new JSONObject(message.getContent());
			if (json.has("tid")) {
				String tid = json.getString("tid");				
				if (tid != null) {
					Intent it = new Intent();
					it.setClass(context, ConversationActivity.class);
					Bundle b = new Bundle();
					b.putString("tid", tid);
					// A receiver context has no task of its own, so NEW_TASK is required to start
					// an activity from it.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.putExtras(b);
					context.startActivity(it);
				}
			}

			String newbie = message.getTopic();
			// Unsubscribing stops further newbie-topic messages, and the app-level flag records
			// that one arrived.
			if (newbie != null && newbie.equalsIgnoreCase("newbie")) {
				MiPushClient.unsubscribe(context, "newbie", null);
				((MyApp) (context.getApplicationContext())).setBool(
						R.string.key_newbie, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}

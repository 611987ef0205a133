/*
 * Turns broadcasts about new messages, new fans and new private messages into status-bar
 * notifications. onReceive matches substrings of the action, sets the matching "has new"
 * preference flag, builds an intent for the screen to open, and passes it to showNotification with
 * an index into msgId. One action string can match several checks and then posts several
 * notifications.
 */
package com.pelredor.neo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelredor.neo.R;
import com.pelredor.neo.activity.FansFollowActivity;
import com.pelredor.neo.activity.MessagesActivity;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;

public class MsgReceiver extends BroadcastReceiver {
	public static final int SOUND = 0;
	public static final int VIBRATE = 1;
	public static final int NONE = -1; //for LED
	
	private static final String TAG = "MsgReceiver";
	
	/**
	 * Indexed by msgid: 0 for messages, 1 for fans, 2 for private messages. Each entry is also the
	 * notification id and the PendingIntent request code, so a new notification of one kind
	 * replaces the previous one of that kind.
	 */
	int[] msgId = {
			R.string.msg_newmsgs,
			R.string.msg_newfans,
			R.string.msg_newprtmsgs,
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		MLog.v(TAG, "getAction=" + action);
		// These are substring checks, not equality: any action containing the prefix is handled.
		if (action.contains("com.pelredor.neo.receiver.")) {
			if (action.contains("commonMsg")) {
				((AppContext)context.getApplicationContext()).setSpBoolean(R.string.key_has_new_msg, true);
				Intent pageIntent = new Intent(context, MessagesActivity.class);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				Bundle b = new Bundle();
				b.putInt("type", 0);
				pageIntent.putExtras(b);
				showNotification(pageIntent, 0, intent.getIntExtra("count", 0));
			} 
			if (action.contains("fansMsg")) {
				AppContext app = (AppContext)Utils.getInstance().getCtx();
				app.setSpBoolean(R.string.key_has_new_fans, true);
				Intent pageIntent = new Intent(context, FansFollowActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("isFansPage", true);
				b.putBoolean("isMe", true);
				String fansSum = app.getSpString(R.string.key_user_fans);
				// An empty stored count becomes 0; any other value must parse as an int, or
				// parseInt throws.
				int total = fansSum.equals("") ? 0 : Integer.parseInt(fansSum);
				b.putInt("total", total);
				pageIntent.putExtras(b);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				showNotification(pageIntent, 1, intent.getIntExtra("count", 0));
			} 
			
			if (action.contains("prtMsg")) {
				((AppContext)context.getApplicationContext()).setSpBoolean(R.string.key_has_new_sms, true);
				Intent pageIntent = new Intent(context, MessagesActivity.class);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pageIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				Bundle b = new Bundle();
				b.putInt("type", 1);
				pageIntent.putExtras(b);
				showNotification(pageIntent, 2, intent.getIntExtra("count", 0));
			}
		}	
	}
	/**
	 * Display a notification in the notification bar.
	 * @param pageIntent intent opened when the notification is tapped
	 * @param msgid index into msgId
	 * @param count number of new items
	 */
	protected void showNotification(Intent pageIntent, int msgid, int count) {
		// A missing or zero count shows nothing, although the caller has already set the flag.
		if (count != 0) {
			Context context = Utils.getInstance().getCtx();
			// The title is msg_prefix, then the count, then the text for the kind; for example,
			// count 3 with msgid 1 gives the prefix, "3", then msg_newfans.
			String title = new StringBuilder(context.getString(R.string.msg_prefix)).append(count).append(context.getString(msgId[msgid])).toString();
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// This legacy Notification only carries the timestamp and the defaults into the
			// builder below.
			Notification notification = new Notification(R.drawable.app_logo_48, title, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			int method = ((AppContext)context.getApplicationContext()).getSpInt(R.string.key_user_notification_method);
			// Any stored value other than SOUND, VIBRATE or NONE adds no default.
			switch (method) {
				case SOUND:
					notification.defaults |= Notification.DEFAULT_SOUND;
					break;
				case VIBRATE:
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					break;
				case NONE:
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					break;
			}
			
			notification.number = count;
			// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
			// request code, so a tap opens the latest page intent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, msgId[msgid], pageIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.app_logo_48)
					.setTicker(title)
					.setWhen(notification.when)
					.setContentTitle(title)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setDefaults(notification.defaults)
					.setNumber(count)
					.build();
			nm.notify(msgId[msgid], notification);
		}
	}

}

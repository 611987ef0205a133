/*
 * Turns a broadcast carrying counts of unread tag messages, new fans and private messages into
 * system notifications, one for each kind with a positive count. Each kind has its own
 * notification id, so a newer count replaces the older notification of that kind instead of
 * stacking. The alert style comes from a preference stored under the current user's uid.
 */
package com.pelredor.neo.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.pelredor.neo.MyFansActivity;
import com.pelredor.neo.MessageActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;

public class MyReceiver extends BroadcastReceiver {
	public static String ID = "com.pelredor.tank.receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only broadcasts whose action matches ID, ignoring case, are handled; missing extras
		// default to 0 and produce no notification.
		if (action.equalsIgnoreCase(ID)) {
			int tag = intent.getIntExtra("tag", 0);
			int sms = intent.getIntExtra("sms", 0);
			int fans = intent.getIntExtra("fans", 0);
			if (tag > 0) {
				Intent it = new Intent(context, MessageActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				it.putExtra("msgtype", 1);
				showNotification(context, it, 1, tag);
			}
			if (fans > 0) {
				Intent it = new Intent(context, MyFansActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				showNotification(context, it, 3, fans);
			}
			if (sms > 0) {
				// Besides the notification, private messages trigger a separate RECEIVE_SMS
				// broadcast for other components.
				context.sendBroadcast(new Intent().setAction("RECEIVE_SMS"));
				Intent it = new Intent(context, MessageActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				it.putExtra("msgtype", 2);
				showNotification(context, it, 2, sms);
			}
		}
	}

	private static final int ID_TAG = 1000;
	private static final int ID_FANS = 1001;
	private static final int ID_SMS = 1002;

	@SuppressLint("NewApi")
	protected void showNotification(Context context, Intent pageIntent,
			int type, int count) {
		if (count == 0) {
			return;
		}
		String txt = null;
		int id = 0;
		// Type 1, 2 and 3 select the tag, private message and fans text; any other type leaves txt
		// null and nothing is posted.
		if (type == 3) {
			txt = String
					.format(context.getString(R.string.tip_msg_fans), count);
			id = ID_FANS;
		} else if (type == 2) {
			txt = String.format(context.getString(R.string.tip_msg_sms), count);
			id = ID_SMS;
		} else if (type == 1) {
			txt = String.format(context.getString(R.string.tip_msg_tag), count);
			id = ID_TAG;
		}

		if (txt != null) {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Using the notification id as request code keeps one PendingIntent per kind, and
			// FLAG_UPDATE_CURRENT refreshes its extras each time.
			PendingIntent i = PendingIntent.getActivity(context, id, pageIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			android.support.v4.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			Notification notification = builder
					.setSmallIcon(R.drawable.ab_icon)
					.setTicker(
							String.format(
									context.getString(R.string.tip_msg_new),
									count)).setContentTitle("Pelredor")
					.setContentText(txt).setContentIntent(i).setNumber(count)
					.build();
			// Auto cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Alert style is stored per user
			String uid = ((MyApp) context.getApplicationContext())
					.getStr(R.string.key_user_uid);
			SharedPreferences prefs = context.getSharedPreferences(uid,
					Context.MODE_PRIVATE);
			// 1, also the default, plays sound, 2 vibrates, 3 does both and 0 only flashes lights;
			// other values leave the defaults untouched.
			int method = prefs.getInt("notifi_mothod", 1);
			if (method == 1) {
				notification.defaults = Notification.DEFAULT_SOUND;
			} else if (method == 2) {
				notification.defaults = Notification.DEFAULT_VIBRATE;
			} else if (method == 3) {
				notification.defaults = Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE;
			} else if (method == 0) {
				notification.defaults = Notification.DEFAULT_LIGHTS;
			}

			nm.notify(id, notification);
		}
	}
	
	public static final int NONE = -1;
	public static final int SOUND = 0;
	public static final int VIBRATE = 1;
}

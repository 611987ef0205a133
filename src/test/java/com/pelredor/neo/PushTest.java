/*
 * Tests of the app's two push broadcasts. A push message whose content holds a tag id must open
 * ConversationActivity for that tid and set the newbie flag. A count broadcast with tag, fans and
 * sms counts must post three notifications and send a RECEIVE_SMS broadcast. After each broadcast
 * the main looper is idled, so the receivers run before the checks.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelredor.neo.activity.ConversationActivity;

import org.junit.Test;

public class PushTest extends AppTestCase {

	@Test
	public void pushedTagOpensIt() {
		// setPackage limits the broadcast to this app's receivers. The topic "newbie" is what the
		// newbie-flag check at the end relies on.
		app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app().getPackageName())
				.putExtra("content", "{\"tid\":\"t42\"}").putExtra("topic", "newbie"));
		// Idling runs the queued receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("t42", opened.getStringExtra("tid"));
		assertTrue(app().getBool(R.string.key_newbie));
	}

	@Test
	public void countsBecomeNotifications() {
		app().sendBroadcast(new Intent("com.pelredor.tank.receiver").setPackage(app().getPackageName())
				.putExtra("tag", 2).putExtra("fans", 1).putExtra("sms", 3));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are looked up by their ids: 1000 for tags, 1001 for fans and 1002 for
		// private messages.
		Notification tag = shadowOf(nm).getNotification(1000);
		assertEquals("2 new messages on your tags", tag.extras.getString(Notification.EXTRA_TEXT));
		// Opening the tag notification carries msgtype 1, and the sms one carries msgtype 2.
		assertEquals(1, shadowOf(tag.contentIntent).getSavedIntent().getIntExtra("msgtype", 0));
		Notification fans = shadowOf(nm).getNotification(1001);
		assertEquals(MyFansActivity.class.getName(), shadowOf(fans.contentIntent).getSavedIntent().getComponent().getClassName());
		Notification sms = shadowOf(nm).getNotification(1002);
		assertEquals("3 new private messages", sms.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, shadowOf(sms.contentIntent).getSavedIntent().getIntExtra("msgtype", 0));
		// Broadcasts are recorded in order, and index 0 is the test's own. So the first broadcast
		// after it must be RECEIVE_SMS.
		assertEquals("RECEIVE_SMS", shadowOf(app()).getBroadcastIntents().get(1).getAction());
	}
}

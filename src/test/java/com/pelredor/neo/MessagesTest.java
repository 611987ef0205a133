/*
 * Exercises the older message screens against the test server. The static helpers seed tags,
 * messages and private messages through POST requests. Each test then starts an activity and polls
 * with waitFor until an adapter reaches the expected count. It then checks row texts, the next
 * started intent, what the server reports afterwards, the preference flags and the posted
 * notifications.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.neo.activity.MessageActivity;
import com.pelredor.neo.activity.MessagesActivity;
import com.pelredor.neo.activity.PrtMsgActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/** The older messages: the two tabs, the message list, a private conversation, the count broadcasts. */
public class MessagesTest extends AppTestCase {

	/**
	 * Posts a JSON body with the author's numeric id and the tag words, and returns the "_id" of
	 * the created tag from the reply.
	 */
	static String tagOf(JSONObject author, String words) throws Exception {
		return new JSONObject(post("http://stub.example/old/tags", new JSONObject().put("uid", author.getInt("id"))
				.put("tag", words).toString())).getString("_id");
	}

	/**
	 * Form-encoded body addressed to the recipient; kind is passed through as given, "cms" or "at"
	 * in these tests.
	 */
	static void message(JSONObject to, String tid, String kind) throws Exception {
		post("http://stub.example/old/messages", "uid=" + to.getString("id") + "&tid=" + tid + "&kind=" + kind);
	}

	/**
	 * Sends with the sender's token to the recipient's id; words go into the form body unencoded,
	 * so callers pass simple words.
	 */
	static String sms(JSONObject from, JSONObject to, String words) throws Exception {
		return post("http://api.sample.example/sms/send", "token=" + from.getString("token") + "&toid=" + to.getString("id") + "&words=" + words);
	}

	/** Draws the screen for a second of animation, as the display would. */
	static void drawFrames(Activity a) {
		View decor = a.getWindow().getDecorView();
		// The bitmap takes the decor view's measured size, so the activity must already be laid
		// out; createBitmap rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 12 steps of 100 ms advance the main looper 1200 ms, and each step draws once so that
		// draw-driven scrolling moves forward.
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			decor.draw(canvas);
		}
	}

	/** The text of a view in the row at a position of a list. */
	private static String text(ListView list, int position, int id) {
		// A null convertView makes the adapter build a fresh row, so the text reflects the
		// adapter's current data rather than a recycled view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static void touch(View v, int action, float y) {
		// Down time 0, event time now, a fixed x of 50 and meta state 0; only the action and y
		// vary between calls.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0));
	}

	@Test
	public void messageListPagesReadsAndRefreshes() throws Exception {
		JSONObject me = PeopleTest.user("mList");
		PeopleTest.signIn(me, "mList");
		// Tags t0 to t25 are created in order, so t25 is the newest and heads the list.
		for (int i = 0; i < 26; i++) message(me, tagOf(me, "t" + i), "cms");
		MessageActivity page = start(MessageActivity.class, new Intent());
		ListView list = page.findViewById(R.id.msgList);
		// One page shows 25 messages plus two extra rows, 27 in all; position 0 is not a message,
		// position 1 is the newest, and position 26 is the footer.
		waitFor(() -> list.getAdapter().getCount() == 25 + 2);
		assertEquals("t25", text(list, 1, R.id.tag));
		list.getAdapter().getView(26, null, list).performClick(); // the footer
		// The footer loads the next page, which holds only the oldest message t0, so the count
		// grows to 28 and t0 lands at position 26.
		waitFor(() -> list.getAdapter().getCount() == 26 + 2);
		assertEquals("t0", text(list, 26, R.id.tag));

		// A row opens its tag and is read, here and on the server.
		String mid = ((JSONObject) list.getAdapter().getItem(1)).getString("_id");
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("com.pelredor.neo.activity.ConversationActivity", nextStarted(page).getComponent().getClassName());
		String url = "http://api.sample.example/message/list?token=" + me.getString("token");
		// The read flag is changed on the server asynchronously, so the server's list is polled
		// until the first message's flag is 0; that message must be the one clicked.
		waitFor(() -> new JSONObject(read(url)).getJSONArray("msg").getJSONObject(0).getInt("flag") == 0);
		assertEquals(mid, new JSONObject(read(url)).getJSONArray("msg").getJSONObject(0).getString("_id"));

		// A pull from the top refreshes: a new message comes first.
		message(me, tagOf(me, "fresh"), "cms");
		// Scrolling to the top and letting the looper settle come first, because the pull gesture
		// refreshes only from the top of the list.
		list.setSelection(0);
		settle(100);
		touch(list, MotionEvent.ACTION_DOWN, 10);
		// 15 move events from y 60 to 900 in steps of 60, then the up event at 900, form one long
		// downward drag.
		for (int y = 60; y <= 900; y += 60) touch(list, MotionEvent.ACTION_MOVE, y);
		touch(list, MotionEvent.ACTION_UP, 900);
		waitFor(() -> "fresh".equals(text(list, 1, R.id.tag)));
		// After the refresh the list holds exactly one page again, 25 + 2, with the new message
		// first, so the refresh replaces the two loaded pages rather than adding to them.
		assertEquals(25 + 2, list.getAdapter().getCount());
	}

	@Test
	public void conversationSendsAndReplies() throws Exception {
		JSONObject me = PeopleTest.user("mChat"), ta = PeopleTest.user("mPal");
		PeopleTest.signIn(me, "mChat");
		PrtMsgActivity page = start(PrtMsgActivity.class, new Intent().putExtra("quid", ta.getString("id")));
		// Waiting for the no-chat toast ensures the first load has finished before anything is
		// sent.
		waitFor(() -> page.getString(R.string.feedback_no_chat_yet).equals(lastToast()));
		ListView chat = page.findViewById(R.id.chatList);
		EditText input = page.findViewById(R.id.inputMsg);

		page.findViewById(R.id.btn_send).performClick(); // empty: nothing is sent
		settle(300);
		String conversations = "http://api.sample.example/sms?token=" + me.getString("token");
		// The server lists no conversation at all, which shows that the empty click made no
		// request.
		assertEquals(0, new JSONObject(read(conversations)).getJSONArray("sms").length());

		input.setText("hello");
		page.findViewById(R.id.btn_send).performClick(); // sms/send
		// One sent message plus one extra row at position 0; the input is cleared after a
		// successful send.
		waitFor(() -> chat.getAdapter().getCount() == 1 + 1);
		assertEquals("", input.getText().toString());
		String first = new JSONObject(read(conversations)).getJSONArray("sms").getJSONObject(0).getString("_id");
		// The reply is made directly on the server, chained to the first message by lastId, so the
		// next send from the page has an earlier message to reply to.
		post("http://api.sample.example/sms/reply", "token=" + ta.getString("token") + "&toid=" + me.getString("id") + "&lastId=" + first + "&words=hi back");
		input.setText("again");
		page.findViewById(R.id.btn_send).performClick(); // sms/reply
		// Only the page's own two sends are counted here; the reply from the other user appears
		// once the conversation is loaded afresh below.
		waitFor(() -> chat.getAdapter().getCount() == 2 + 1);

		// A new page loads the whole conversation from the server: three messages plus the extra
		// row.
		PrtMsgActivity again = start(PrtMsgActivity.class, new Intent().putExtra("quid", ta.getString("id")));
		ListView all = again.findViewById(R.id.chatList);
		waitFor(() -> all.getAdapter().getCount() == 3 + 1);
		assertEquals("hello", text(all, 1, R.id.wordsRight)); // oldest first, mine on the right
		assertEquals("hi back", text(all, 2, R.id.wordsLeft));
		assertEquals("mPal", text(all, 2, R.id.nickLeft));
		assertEquals("again", text(all, 3, R.id.wordsRight));
	}

	@Test
	public void countBroadcastsMarkNewsAndNotify() throws Exception {
		Context context = app();
		// Each broadcast carries its count extra; the common-message count 3 appears in the ticker
		// text checked below.
		context.sendBroadcast(new Intent("com.pelredor.neo.receiver.commonMsg").putExtra("count", 3));
		context.sendBroadcast(new Intent("com.pelredor.neo.receiver.prtMsg").putExtra("count", 2));
		settle(100);
		assertTrue(app().getBool(R.string.key_has_new_msg));
		assertTrue(app().getBool(R.string.key_has_new_sms));
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification per broadcast, two in all.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
		// The common-message notification is looked up by its id R.string.msg_newmsgs.
		assertEquals("You have 3 new messages", String.valueOf(shadowOf(nm).getNotification(R.string.msg_newmsgs).tickerText));
	}

	@Test
	public void tabsShowMessagesAndConversations() throws Exception {
		JSONObject me = PeopleTest.user("mTabs"), ta = PeopleTest.user("mTa");
		PeopleTest.signIn(me, "mTabs");
		message(me, tagOf(me, "lakes"), "cms");
		// "woods" is created after "lakes", so it is the newer one and is expected at position 1.
		message(me, tagOf(me, "woods"), "at");
		// A single private message makes exactly one conversation, shown on the second tab.
		sms(ta, me, "hello");
		MessagesActivity page = start(MessagesActivity.class, new Intent());
		// The first tab: the two messages, newest first.
		ListView[] lists = new ListView[2];
		// The tab's list view may not exist yet, so each poll finds it again and keeps it in the
		// array, because a lambda cannot assign a local variable.
		waitFor(() -> {
			ViewGroup flow = page.findViewById(R.id.viewflow);
			lists[0] = flow.getChildAt(0).findViewById(R.id.list_result);
			return lists[0].getAdapter().getCount() == 2 + 2;
		});
		assertEquals("woods", text(lists[0], 1, R.id.tag));
		// The second tab: the conversation with mTa.
		((ViewGroup) page.findViewById(R.id.recIndic)).getChildAt(1).performClick();
		drawFrames(page); // the flow scrolls to the tab as it is drawn
		// The second tab's page is child 1 of the flow: one conversation plus two extra rows.
		waitFor(() -> {
			ViewGroup flow = page.findViewById(R.id.viewflow);
			lists[1] = flow.getChildAt(1).findViewById(R.id.list_result);
			return lists[1].getAdapter().getCount() == 1 + 2;
		});
		assertEquals("mTa", text(lists[1], 1, R.id.nick));
		// Clicking with a null view still starts the conversation page, and the intent carries the
		// other user's id as "quid".
		lists[1].performItemClick(null, 1, 0);
		Intent chat = nextStarted(page);
		assertEquals(PrtMsgActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ta.getString("id"), chat.getStringExtra("quid"));
	}
}

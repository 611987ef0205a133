/*
 * Exercises the private chat and the list of conversations, with messages sent through the rapi
 * endpoint. Sending checks three things: the refusal of a blank message, the cleared input, and
 * the mirrored sides that each person sees. Paging checks that scrolling to the oldest of the
 * first 25 messages fetches the remaining one, exactly once. The conversation list, hosted in a
 * plain activity, orders people by their latest message and opens a chat with the tapped person.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.pelredor.neo.Fragments.SmsMessagesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ChatTest extends MindTestCase {

	/**
	 * Passes the other user's id as the user_id extra, the same extra the conversation list sends
	 * when a row is tapped.
	 */
	private static ChatActivity chatWith(JSONObject other) throws Exception {
		return start(ChatActivity.class, new Intent(app(), ChatActivity.class).putExtra("user_id", other.getInt("id")));
	}

	@Test
	public void twoPeopleWriteToEachOtherAndAnEmptyMessageIsRefused() throws Exception {
		JSONObject me = user("writer"), friend = user("reader");
		signIn(me);
		ChatActivity chat = chatWith(friend);
		// A new conversation shows this toast once its empty history has loaded.
		waitFor(() -> "No messages yet: write the first".equals(lastToast()));
		AutoCompleteTextView words = chat.findViewById(R.id.actv_words);
		// Spaces alone count as empty and are refused.
		words.setText("   ");
		chat.findViewById(R.id.tv_send).performClick();
		assertEquals("Write a message of up to 500 characters", lastToast());
		words.setText("hello");
		chat.findViewById(R.id.tv_send).performClick();
		RecyclerView list = chat.findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		assertEquals("", words.getText().toString());
		assertEquals("hello", texts(list, R.id.tv_words_right).get(0));

		signIn(friend);
		ChatActivity reply = chatWith(me);
		RecyclerView replies = reply.findViewById(R.id.list);
		waitFor(() -> replies.getAdapter().getItemCount() == 1);
		AutoCompleteTextView answer = reply.findViewById(R.id.actv_words);
		answer.setText("hi");
		// The keyboard's done action sends the message just as the send button does.
		answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> replies.getAdapter().getItemCount() == 2);
		// The newest is at the bottom (row 0 of the reversed list): mine on the right, theirs on the left.
		assertEquals(Arrays.asList("hi", ""), texts(replies, R.id.tv_words_right));
		// Row 1 holds the earlier message, so for the friend hello sits on the left and that row's
		// right text is empty.
		assertEquals("hello", texts(replies, R.id.tv_words_left).get(1));
	}

	@Test
	public void reachingTheOldestShownMessageLoadsTheOlderOnes() throws Exception {
		JSONObject me = user("reader"), friend = user("writer");
		// Twenty-six notes, one more than the 25 first shown, so reaching the oldest shown row
		// must load the last one.
		for (int i = 1; i <= 26; i++)
			rapi(friend, "POST", "http://rapi.example/private_msgs", new JSONObject().put("recipt_id", me.getInt("id")).put("content", "note " + i));
		signIn(me);
		RecyclerView list = chatWith(friend).findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getItemCount() >= 25);
		// Row 24 is the oldest of the first 25 rows; scrolling to it asks for older messages.
		list.scrollToPosition(24);
		waitFor(() -> list.getAdapter().getItemCount() == 26);
		// The pause and the exact count that follow confirm that the older page was added once and
		// not twice.
		settle(200);
		assertEquals(26, list.getAdapter().getItemCount());
		// Row 25 is note 1, the oldest, since the list runs newest first.
		assertEquals("note 1", texts(list, R.id.tv_words_left).get(25));
	}

	@Test
	public void theListOfConversationsOpensOne() throws Exception {
		JSONObject me = user("listener"), first = user("early"), last = user("late");
		// first's conversation gets my later hello, yet last writes after that, so last is listed
		// first and first's row shows my hello.
		rapi(first, "POST", "http://rapi.example/private_msgs", new JSONObject().put("recipt_id", me.getInt("id")).put("content", "morning"));
		rapi(me, "POST", "http://rapi.example/private_msgs", new JSONObject().put("recipt_id", first.getInt("id")).put("content", "hello"));
		rapi(last, "POST", "http://rapi.example/private_msgs", new JSONObject().put("recipt_id", me.getInt("id")).put("content", "evening"));
		signIn(me);
		// Nothing in the app hosts the list: a plain screen does here.
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SmsMessagesFragment conversations = new SmsMessagesFragment();
		Bundle args = new Bundle();
		args.putInt("fragment_type", SmsMessagesFragment.TYPE_SMS);
		conversations.setArguments(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, conversations).commitNow();
		conversations.setUserVisibleHint(true);
		RecyclerView list = conversations.getView().findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		assertEquals(Arrays.asList(last.getString("nick"), first.getString("nick")), texts(list, R.id.tv_nick_name));
		assertEquals(Arrays.asList("evening", "hello"), texts(list, R.id.tv_words));
		rows(list).get(1).itemView.performClick();
		Intent chat = nextStarted(host);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(first.getInt("id"), chat.getIntExtra("user_id", -1));
	}
}

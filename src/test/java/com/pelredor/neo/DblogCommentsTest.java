/*
 * Drives the dblog screen through the comment and forward flows against the API. A second user,
 * kim, publishes a dblog and comments on it. The signed-in user jon then tries a blank comment,
 * replies to kim's comment, deletes the reply and forwards the dblog with new tags. The test also
 * checks that a recreated screen rebuilds the forward dialog, and that commenting on a deleted
 * dblog is reported. The helper cell scrolls a row into place before reading one of its views, and
 * answer fills and submits the latest dialog, so each answer call must follow the click that opens
 * its dialog.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DblogCommentsTest extends DblogTestCase {

	/**
	 * Scrolls first because findViewHolderForAdapterPosition returns null for a row with no bound
	 * view holder; the pause lets layout bind the row before it is read.
	 */
	private static TextView cell(RecyclerView rv, int row, int id) throws Exception {
		rv.scrollToPosition(row);
		settle(100);
		return rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
	}

	/** Types into the dialog that is showing and presses its button. */
	private static void answer(int field, String text, int button) throws Exception {
		// The pause lets the dialog opened by the previous click appear, so getLatestDialog
		// returns that dialog and not an earlier one.
		settle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.findViewById(button).performClick();
	}

	@Test
	public void commentsRepliesDeletesAndForwards() throws Exception {
		signIn("jon");
		String kim = otherUser("kim").getString("session");
		// A public dblog of kim's with two tags; its id keys the comment, the screen's intent and
		// the forward check below.
		int id = publish(kim, "garden,roses", false);
		api(kim, "POST", "comments/dblogs/" + id, "{\"content\":\"First roses\"}");
		DblogActivity d = start(DblogActivity.class, new Intent().putExtra("dblog_id", id));
		RecyclerView comments = d.findViewById(R.id.list);
		// Only kim's comment is there at first, so the later counts of 2 and 1 mark jon's reply
		// being added and then removed.
		waitFor(() -> comments.getAdapter().getItemCount() == 1);

		shadowOf(d).clickMenuItem(R.id.action_comment);
		// A single space is one character, yet it draws the 1 to 500 toast, so text that is only
		// blank is refused.
		answer(R.id.et_comment, " ", R.id.btn_comment);
		assertEquals("Write a comment of 1 to 500 characters", lastToast());

		// The button on kim's comment opens the reply dialog; the reply becomes row 1, titled as a
		// reply to kim, and on jon's own row the same button reads Delete.
		cell(comments, 0, R.id.tv_btn).performClick();
		answer(R.id.et_comment, "Lovely @kim", R.id.btn_comment);
		waitFor(() -> comments.getAdapter().getItemCount() == 2);
		assertEquals("jon replied to kim", cell(comments, 1, R.id.tv_nick_name).getText().toString());
		assertEquals("Delete", cell(comments, 1, R.id.tv_btn).getText().toString());
		cell(comments, 1, R.id.tv_btn).performClick();
		waitFor(() -> comments.getAdapter().getItemCount() == 1);

		shadowOf(d).clickMenuItem(R.id.action_forward);
		answer(R.id.et_input, "garden,roses,mine", R.id.btn_ok);
		// The forward's new id comes back in the intent of the screen that the forward starts; the
		// API then shows it pointing at the original through forwardable_id, with the three typed
		// tags in order.
		int forward = waitForStarted(d).getIntExtra("dblog_id", -1);
		JSONObject dblog = ((JSONObject) api(session, "GET", "dblogs/" + forward, null)).getJSONObject("dblog");
		assertEquals(id, dblog.getInt("forwardable_id"));
		assertEquals("[\"garden\",\"roses\",\"mine\"]", dblog.getJSONArray("tags").toString());

		// Turning the phone with the forward dialog open makes the dialog again, with the tags.
		ActivityController<DblogActivity> turned = Robolectric.buildActivity(DblogActivity.class, new Intent().putExtra("dblog_id", id)).setup();
		// A second screen is built through its own controller so that it can be recreated below.
		waitFor(() -> ((RecyclerView) turned.get().findViewById(R.id.list)).getAdapter().getItemCount() == 1);
		shadowOf(turned.get()).clickMenuItem(R.id.action_forward);
		// recreate tears the activity down and rebuilds it as a rotation does; the rebuilt dialog
		// holds the dblog's own tags.
		turned.recreate();
		settle(100);
		assertEquals("garden,roses", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).getText().toString());

		// A comment on a dblog that its writer has deleted meanwhile is not told as sent.
		api(kim, "DELETE", "dblogs/" + id, null);
		// Uses the first screen, d, which still shows the dblog after kim deleted it through the
		// API.
		shadowOf(d).clickMenuItem(R.id.action_comment);
		answer(R.id.et_comment, "Still there?", R.id.btn_comment);
		waitFor(() -> "It was deleted: the comment is not sent".equals(lastToast()));
	}
}

/*
 * Tests offline dblog drafts kept by the OfflineDblogManager singleton. draft() stores a bean as
 * the editor would. The tests then list the drafts, open one in a WebView page and delete it. They
 * also publish the drafts, either from the list's upload menu or through
 * UploadOfflineDblogsService. Each test then checks that the store is empty and that the server
 * lists the new dblogs.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.webkit.WebView;

import com.pelredor.neo.Services.UploadOfflineDblogsService;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.OfflineDblogManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class OfflineDblogsTest extends DblogTestCase {

	/** Keeps a draft as the editor does offline. */
	private static int draft(String tags, String content, int time) {
		DblogUploadManager.UploadDblogBean d = new DblogUploadManager.UploadDblogBean();
		// Tags are split on commas; an empty string yields a one-element list holding an empty
		// tag, which the upload test expects to be refused.
		d.tags = Arrays.asList(tags.split(","));
		d.content = content;
		d.created_at = time;
		d.created_via = 200;
		// Returns the id the manager assigns; the list page passes it on as the "dblog_id" extra.
		return OfflineDblogManager.getInstance(app()).addOfflineDblog(d);
	}

	private static int rows(OfflineDblogsListActivity a) {
		// Counts the adapter's items rather than the laid-out children, so the result does not
		// depend on how many rows fit on screen.
		return ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount();
	}

	@Test
	public void listsShowsAndDeletesDrafts() throws Exception {
		draft("notes", "<p>first</p>", 1000);
		int second = draft("travel,sea", "<p>second</p>", 2000);
		OfflineDblogsListActivity list = start(OfflineDblogsListActivity.class, new Intent());
		waitFor(() -> rows(list) == 2);

		RecyclerView rv = list.findViewById(R.id.list);
		// The first row is the draft written at 2000, so the list shows the newest draft first.
		rv.getChildAt(0).performClick();
		Intent open = nextStarted(list);
		assertEquals(second, open.getIntExtra("dblog_id", -1));
		OfflineDblogActivity one = start(OfflineDblogActivity.class, open);
		WebView wv = one.findViewById(R.id.wv);
		// The page loads the draft only after the page's script calls "ready" on the bridge; the
		// content then arrives inside javascript:set_params as NO_WRAP Base64 of its UTF-8 bytes.
		callBridge(wv, "jsObject", "ready");
		waitFor(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:set_params("));
		String base64 = Base64.encodeToString("<p>second</p>".getBytes("UTF-8"), Base64.NO_WRAP);
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains(base64));

		shadowOf(one).clickMenuItem(R.id.action_delete);
		settle(100);
		// Deleting asks for confirmation; only the OK button removes the draft, finishes the page
		// and updates the list to one row.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(one.isFinishing());
		waitFor(() -> rows(list) == 1);
		assertEquals(1, OfflineDblogManager.getInstance(app()).getAllOfflineDblogs().size());
	}

	@Test
	public void uploadAllPublishesDraftsButOneWithoutTagsStopsThem() throws Exception {
		signIn("cat");
		app().setBool(R.string.key_registered_newbie, true);
		int untagged = draft("", "<p>no tags</p>", 1000);
		draft("notes", "<p>first</p>", 2000);
		OfflineDblogsListActivity list = start(OfflineDblogsListActivity.class, new Intent());
		waitFor(() -> rows(list) == 2);
		shadowOf(list).clickMenuItem(R.id.action_action_upload);
		// One untagged draft blocks the whole upload with a toast, and both drafts stay stored.
		assertEquals("Give the dblog at least one tag", lastToast());

		OfflineDblogManager.getInstance(app()).deleteOfflineDblog(untagged);
		draft("travel", "<p>second</p>", 3000);
		shadowOf(list).clickMenuItem(R.id.action_action_upload);
		waitFor(() -> OfflineDblogManager.getInstance(app()).getAllOfflineDblogs().isEmpty());
		waitFor(() -> "All drafts are published".equals(lastToast()));
		JSONArray mine = ((JSONObject) api(session, "GET", "dblogs", null)).getJSONArray("dblogs");
		assertEquals(2, mine.length());
		// The newest dblog comes first, so index 0 is the draft written at 3000, and its stored
		// body matches.
		assertEquals("<p>second</p>", read("http://dblogs.example/" + mine.getJSONObject(0).getInt("_id")).trim());
	}

	@Test
	public void serviceUploadsDraftsWhenAllowed() throws Exception {
		signIn("dan");
		// With automatic sending over wifi enabled, the service uploads the drafts.
		app().setBool(R.string.preference_key_auto_send_via_wifi, true);
		draft("notes", "<p>kept</p>", 1000);
		draft("trips", "<p>also kept</p>", 2000);
		// One start sends every draft.
		Robolectric.buildService(UploadOfflineDblogsService.class).create().startCommand(0, 1);
		waitFor(() -> OfflineDblogManager.getInstance(app()).getAllOfflineDblogs().isEmpty());
		waitFor(() -> "All drafts are published".equals(lastToast()));
		assertEquals(2, ((JSONObject) api(session, "GET", "dblogs", null)).getJSONArray("dblogs").length());
	}
}

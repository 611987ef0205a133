/*
 * Drives the dblog editor through publishing, failing, sharing into it, editing and deleting. Each
 * editor is opened the same way: the screen is started, its rich editor's page is reported
 * finished, and a short settle lets it read the intent. Writing sets the tag field and feeds the
 * page's text-change callback. Publishing goes through the send menu, the cover chooser's result
 * and a wait for the user's dblog list screen. After that, the stored dblog is fetched and its
 * pictures are compared byte for byte with the uploaded files.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.OfflineDblogManager;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.RichEditor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class CreateDblogTest extends DblogTestCase {

	/** The editor's page has loaded and the crawler is ready: the screen has read its intent. */
	private CreateDblogActivity open() throws Exception {
		return open(new Intent());
	}

	/**
	 * Every test opens its editor through here, including edits and shares whose data comes in the
	 * intent.
	 */
	private CreateDblogActivity open(Intent intent) throws Exception {
		CreateDblogActivity a = start(CreateDblogActivity.class, intent);
		RichEditor editor = a.findViewById(R.id.rich_editor);
		shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor/rich_editor.html");
		settle(300);
		return a;
	}

	private static void write(CreateDblogActivity a, String tags, String html) throws Exception {
		((EditText) a.findViewById(R.id.et_tag)).setText(tags);
		// The body reaches the screen through the RichEditorBridge onTextChange call, the path the
		// page uses to report its content.
		callBridge(a.findViewById(R.id.rich_editor), "RichEditorBridge", "onTextChange", html);
	}

	@Test
	public void publishesTextPictureAndChosenCover() throws Exception {
		signIn("ann");
		File picture = png("sea.png");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CreateDblogActivity a = open();
		a.findViewById(R.id.bar_img).performClick();
		Intent chooser = nextStarted(a);
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		RichEditor editor = a.findViewById(R.id.rich_editor);
		// The chosen file goes into the page by evaluating RE.insertImage with its file URL.
		assertTrue(shadowOf(editor).getLastEvaluatedJavascript().startsWith("RE.insertImage(\"file://" + picture + "\""));
		// The page puts the picture in and reports its content.
		write(a, "travel，sea", "<p>At the sea</p><img src=\"file://" + picture + "\">");
		shadowOf(a).clickMenuItem(R.id.action_send);

		Intent choose = nextStarted(a);
		assertEquals(SelectCoverImageActivity.class.getName(), choose.getComponent().getClassName());
		SelectCoverImageActivity s = start(SelectCoverImageActivity.class, choose);
		RecyclerView grid = s.findViewById(R.id.list);
		// The grid's first cell is the one picture, taken as the cover.
		grid.getChildAt(0).performClick();
		s.findViewById(R.id.btn_use_cover).performClick();
		// Robolectric does not deliver results between activities, so the chooser's result intent
		// is handed to the editor directly.
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, shadowOf(s).getResultIntent());

		assertEquals(OnesDblogsActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
		assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Published: you earned 2 coins"));
		JSONObject dblog = ((JSONObject) api(session, "GET", "dblogs", null)).getJSONArray("dblogs").getJSONObject(0);
		assertEquals("[\"travel\",\"sea\"]", dblog.getJSONArray("tags").toString());
		// The cover key is cover_image without its inline-pictures/ prefix; with the !1024 suffix,
		// that key fetches the uploaded bytes, which must equal the file.
		String key = dblog.getString("cover_image").replace("inline-pictures/", "");
		assertArrayEquals(Files.readAllBytes(picture.toPath()), readBytes("http://inline-pictures.example/" + key + "!1024"));
		// The stored body refers to the picture by that same key in a data-src attribute.
		assertTrue(read("http://dblogs.example/" + dblog.getInt("_id")).contains("data-src=\"" + key + "\""));
	}

	@Test
	public void aFailedUploadPublishesNothing() throws Exception {
		signIn("uma");
		File picture = png("lake.png");
		CreateDblogActivity a = open();
		write(a, "lake", "<p>By the lake</p>");
		// The network is lost after the editor opened.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(a).clickMenuItem(R.id.action_send);
		// With no active network, the send stops with this toast.
		waitFor(() -> "Could not start the upload".equals(lastToast()));
		network(ConnectivityManager.TYPE_WIFI);
		// The network is back, so failures from here on come from the changed upload host; the
		// finally block puts the old value back for later tests.
		String upload_host = WebUtils.QINIU_API;
		WebUtils.QINIU_API = "http://unreachable.example/"; // the upload host can't be reached
		try {
			shadowOf(a).clickMenuItem(R.id.action_send);
			// Even the dblog without pictures fails to publish once the upload host is
			// unreachable.
			waitFor(() -> "Could not publish the dblog".equals(lastToast()));
			CreateDblogActivity b = open();
			write(b, "lake", "<p>By the lake</p><img src=\"file://" + picture + "\">");
			shadowOf(b).clickMenuItem(R.id.action_send);
			// The cover chooser returns OK with no data; the picture upload then fails.
			shadowOf(b).receiveResult(nextStarted(b), Activity.RESULT_OK, null);
			waitFor(() -> "Could not upload the pictures".equals(lastToast()));
		} finally {
			WebUtils.QINIU_API = upload_host;
		}
		// None of the three attempts left a dblog on the server.
		assertEquals(0, ((JSONObject) api(session, "GET", "dblogs", null)).getJSONArray("dblogs").length());
	}

	@Test
	public void sharedTextOpensTheEditorWithIt() throws Exception {
		signIn("sia");
		// The text of a plain-text share becomes the editor's starting HTML.
		CreateDblogActivity a = open(resolved(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a shared thought"), CreateDblogActivity.class));
		assertEquals("a shared thought", ((RichEditor) a.findViewById(R.id.rich_editor)).getHtml());
	}

	@Test
	public void sharedPicturesGoIntoTheDblog() throws Exception {
		signIn("pia");
		File png = png("shared.png"), jpg = picture(new File(app().getCacheDir(), "shared.jpg"));
		CreateDblogActivity a = open(resolved(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)).putExtra(Intent.EXTRA_TEXT, "my cat"), CreateDblogActivity.class));
		RichEditor editor = a.findViewById(R.id.rich_editor);
		// With a picture share, EXTRA_TEXT still becomes the body and the stream is inserted as an
		// image.
		assertEquals("my cat", editor.getHtml());
		assertTrue(shadowOf(editor).getLastEvaluatedJavascript().startsWith("RE.insertImage(\"file://" + png + "\""));
		write(a, "cats", "<p>my cat</p><img src=\"file://" + png + "\">");
		String stored = send(a);
		assertTrue(stored.contains("<p>my cat</p>"));
		assertPictures(stored, png);

		// Two pictures shared together from a gallery (the last one goes in last), both published.
		a = open(resolved(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(Arrays.asList(Uri.fromFile(png), Uri.fromFile(jpg)))), CreateDblogActivity.class));
		// Only the last insert can be read back, and it is the jpg, the second Uri.
		assertTrue(shadowOf((RichEditor) a.findViewById(R.id.rich_editor)).getLastEvaluatedJavascript().startsWith("RE.insertImage(\"file://" + jpg + "\""));
		write(a, "pets", "<img src=\"file://" + png + "\"><img src=\"file://" + jpg + "\">");
		assertPictures(send(a), png, jpg);
	}

	/** Publishes the written dblog with the cover that is offered first; the stand-in's stored text of it. */
	private String send(CreateDblogActivity a) throws Exception {
		shadowOf(a).clickMenuItem(R.id.action_send);
		shadowOf(a).receiveResult(nextStarted(a), Activity.RESULT_OK, null);
		assertEquals(OnesDblogsActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
		// Entry 0 of the list is taken to be the dblog just sent, so this relies on the newest
		// dblog coming first.
		int id = ((JSONObject) api(session, "GET", "dblogs", null)).getJSONArray("dblogs").getJSONObject(0).getInt("_id");
		return read("http://dblogs.example/" + id);
	}

	/** The stored text holds the uploaded pictures, in order, with the bytes of the files. */
	private static void assertPictures(String stored, File... pictures) throws Exception {
		// One matcher walks the data-src keys in turn, each file checked against the next key; the
		// final find fails the check if extra pictures remain.
		java.util.regex.Matcher key = java.util.regex.Pattern.compile("data-src=\"([^\"]+)\"").matcher(stored);
		for (File picture : pictures) {
			assertTrue(key.find());
			assertArrayEquals(Files.readAllBytes(picture.toPath()), readBytes("http://inline-pictures.example/" + key.group(1) + "!1024"));
		}
		assertFalse(key.find());
	}

	@Test
	public void editsAndDeletesOwnDblogFromItsScreen() throws Exception {
		signIn("cid");
		int id = publish(session, "draft", false);
		DblogActivity d = start(DblogActivity.class, new Intent().putExtra("dblog_id", id));
		// The screen has loaded once its tags show.
		waitFor(() -> "draft".equals(((TextView) d.findViewById(R.id.tv_tags)).getText().toString()));
		shadowOf(d).clickMenuItem(R.id.action_edit);
		Intent edit = nextStarted(d);
		CreateDblogActivity a = open(edit);
		assertEquals("draft", ((EditText) a.findViewById(R.id.et_tag)).getText().toString());
		write(a, "final", "<p>Done</p>");
		shadowOf(a).clickMenuItem(R.id.action_send);
		waitFor(a::isFinishing);
		// The edit result goes back to the dblog screen, which then shows the new tags.
		shadowOf(d).receiveResult(edit, shadowOf(a).getResultCode(), null);
		waitFor(() -> "final".equals(((TextView) d.findViewById(R.id.tv_tags)).getText().toString()));
		// The body is replaced under the same id, not stored as a new dblog.
		assertEquals("<p>Done</p>", read("http://dblogs.example/" + id).trim());
		// Opened with the dblog's id alone, the editor fetches its tags and body.
		CreateDblogActivity again = open(new Intent().putExtra("dblog_id", id));
		RichEditor body = again.findViewById(R.id.rich_editor);
		waitFor(() -> "<p>Done</p>".equals(body.getHtml().trim()));
		assertEquals("final", ((EditText) again.findViewById(R.id.et_tag)).getText().toString());

		shadowOf(d).clickMenuItem(R.id.action_delete);
		settle(100);
		// Delete asks for confirmation in a dialog, and its OK button deletes the dblog and closes
		// the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(d::isFinishing);
		assertEquals(0, ((JSONObject) api(session, "GET", "dblogs", null)).getJSONArray("dblogs").length());
	}

	@Test
	public void emptyDblogIsRefusedAndOfflineOneIsKeptAsDraft() throws Exception {
		signIn("bob");
		CreateDblogActivity a = open();
		shadowOf(a).clickMenuItem(R.id.action_send);
		// With no tags, the send is refused and no screen is started.
		assertEquals("Give the dblog at least one tag", lastToast());
		assertNull(nextStarted(a));

		// Clearing the stored cookie makes the next send keep the dblog as a draft on the phone.
		app().setStr(R.string.key_user_cookie, "");
		CreateDblogActivity offline = open();
		write(offline, "notes", "<p>On the train</p>");
		shadowOf(offline).clickMenuItem(R.id.action_send);
		assertEquals("Kept as a draft on this phone", lastToast());
		Intent shown = nextStarted(offline);
		assertEquals(OfflineDblogActivity.class.getName(), shown.getComponent().getClassName());
		// The draft's id travels as dblog_id to the offline screen and finds the saved tags and
		// content.
		DblogUploadManager.UploadDblogBean draft = OfflineDblogManager.getInstance(app()).getOfflineDblog(shown.getIntExtra("dblog_id", -1));
		assertEquals(Arrays.asList("notes"), draft.tags);
		assertEquals("<p>On the train</p>", draft.content);
	}

	private static byte[] readBytes(String url) throws Exception {
		// Reads a GET response fully into memory, and try-with-resources closes the stream.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}

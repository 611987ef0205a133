/*
 * Tests offline tags kept in the "offline" table of DBManager. draft() inserts a row directly, and
 * drafts() counts the rows. The tests cover the offline editor saving and then editing a row, and
 * the page that renders a row. They also cover uploads from the list, one row at a time or all at
 * once, and UploadService on wifi. UploadService replaces local image paths with uploaded URLs and
 * deletes the local files.
 */
package com.pelredor.neo;

import static com.pelredor.neo.TagNowTest.editor;
import static com.pelredor.neo.TagNowTest.signIn;
import static com.pelredor.neo.TagNowTest.storedTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.service.UploadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class OfflineTagsTest extends AppTestCase {
	private DBManager db;

	@Before
	public void openDb() {
		db = DBManager.getInstance(app());
	}

	private long draft(String tags, String cont, int priv) {
		// The column names, the values and the type names are parallel arrays; imgs starts as an
		// empty JSON array and time is in milliseconds.
		return db.insertData("offline", new String[] {"tags", "cont", "priv", "imgs", "time"},
				new Object[] {tags, cont, priv, "[]", System.currentTimeMillis()}, new String[] {"String", "String", "int", "String", "long"});
	}

	private int drafts() {
		// try-with-resources closes the cursor even if counting fails.
		try (Cursor c = db.getmDB().query("offline", null, null, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void savesEditsAndShowsDraft() throws Exception {
		TagnowOfflineActivity a = start(TagnowOfflineActivity.class, new Intent());
		editor(a, "<p>On the train</p>");
		shadowOf(a).clickMenuItem(R.id.action_push);
		// Pushing without a tag only shows a toast; nothing is saved and the page stays open.
		assertEquals("Write at least one tag", lastToast());
		((EditText) a.findViewById(R.id.et_tag)).setText("train");
		shadowOf(a).clickMenuItem(R.id.action_priv);
		shadowOf(a).clickMenuItem(R.id.action_push);
		assertEquals("Tag saved offline", lastToast());
		assertTrue(a.isFinishing());
		Cursor c = db.getmDB().query("offline", new String[] {"_id", "cont", "priv"}, "tags='train'", null, null, null, null);
		c.moveToFirst();
		long id = c.getLong(0);
		assertEquals("<p>On the train</p>", c.getString(1));
		// After one click on the privacy item, the row keeps priv 0.
		assertEquals(0, c.getInt(2));
		c.close();

		// Reopening with the row's _id fills in its tags, and pushing again updates that row in
		// place, so the table still holds one row.
		a = start(TagnowOfflineActivity.class, new Intent().putExtra("_id", id));
		EditText tags = a.findViewById(R.id.et_tag);
		assertEquals("train", tags.getText().toString());
		tags.append(",night");
		shadowOf(a).clickMenuItem(R.id.action_push);
		assertEquals(1, drafts());
		OfflineTagActivity shown = start(OfflineTagActivity.class, new Intent().putExtra("_id", id));
		String html = shadowOf((WebView) shown.findViewById(R.id.reason)).getLastLoadDataWithBaseURL().data;
		// The display page wraps each comma-separated tag in a "tagitem" span and keeps the commas
		// between the spans.
		assertTrue(html.contains("<span class=\"tagitem\">train</span>,<span class=\"tagitem\">night</span>"));
		assertTrue(html.contains("<p>On the train</p>"));
	}

	@Test
	public void listUploadsOneThenAll() throws Exception {
		int uid = signIn("eve");
		// A mobile connection is enough for uploads started from the list.
		network(ConnectivityManager.TYPE_MOBILE);
		draft("sea", "<p>waves</p>", 1);
		draft("hills", "<p>fog</p>", 0);
		OfflineTagListActivity a = start(OfflineTagListActivity.class, new Intent());
		ListView list = a.findViewById(R.id.lv);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the later draft, "hills"; its priv 0 reaches the server as pub false.
		list.getChildAt(0).findViewById(R.id.tv_upload).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(storedTag(uid, "hills").getBoolean("pub"));
		shadowOf(a).clickMenuItem(R.id.action_upload);
		// Uploading all asks for confirmation first; the positive button starts it, and a toast
		// reports the end.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals("<p>waves</p>", storedTag(uid, "sea").getString("cont"));
		assertEquals("Offline tags: upload finished", lastToast());
	}

	@Test
	public void serviceUploadsOnWifi() throws Exception {
		int uid = signIn("fay");
		network(ConnectivityManager.TYPE_WIFI);
		File png = new File(app().getFilesDir(), "dot.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		draft("dots", "<p>a dot</p><img src=\"file://" + png.getPath() + "\">", 1);
		draft("plain", "<p>words</p>", 1);
		Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
		waitFor(() -> drafts() == 0);
		// The local src is replaced with an uploaded image URL, while the plain draft's content is
		// kept as written.
		assertTrue(storedTag(uid, "dots").getString("cont").matches("<p>a dot</p><img src=\"http://image.pelredor.com/[^\"]+\">"));
		assertEquals("<p>words</p>", storedTag(uid, "plain").getString("cont"));
		// The local image file is deleted once it has been uploaded.
		assertFalse(png.exists());
	}
}

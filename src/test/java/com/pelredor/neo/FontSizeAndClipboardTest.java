/*
 * Covers two parts of the app. The font size dialog's wheel is dragged past its lowest size so
 * that it wraps round to the highest, and the size chosen there is reported to a listener and kept
 * in settings. The clipboard monitor service starts the tag screen for copied text and the crawl
 * screen for a copied link. The second test needs the monitor intent that a sign-in to the home
 * starts. It builds that service itself and destroys it in finally, so this happens even when an
 * assertion fails.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelredor.neo.dialog.FontSizeDialog;
import com.pelredor.neo.service.ClipboardMonitor;
import com.pelredor.neo.wheel.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.URLEncoder;

/** The font size wheel (FontSizeDialog) and the clipboard monitor (ClipboardMonitor). */
public class FontSizeAndClipboardTest extends AppTestCase {

	@Test
	public void fontSizeTurnsRoundAndIsKept() throws Exception {
		Activity activity = start(Activity.class, null);
		// An array, so that the lambda can write the reported size.
		final int[] told = {0};
		FontSizeDialog dialog = new FontSizeDialog(activity, size -> told[0] = size);
		dialog.show();
		settle(100);
		WheelView wheel = dialog.findViewById(R.id.fsize);
		// The wheel's item index is the size minus 12, so the default size of 16 is item 4.
		assertEquals(16 - 12, wheel.getCurrentItem());
		// Dragged down by five rows from 16, the wheel runs past 12 round to 32.
		int row = wheel.getHeight() / 3;
		// Moves 500 ms apart keep the drag slow, so the release carries little speed to fling
		// further.
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row, 0));
		for (int i = 1; i <= 11; i++)
			wheel.onTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 10, row + i * row / 2, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 10, row + 11 * row / 2, 0));
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(32, told[0]);
		// The choice is also kept under key_fontsize, where the next dialog reads it.
		assertEquals(32, app().getInt(R.string.key_fontsize));
		FontSizeDialog again = new FontSizeDialog(activity, size -> { });
		again.show();
		// A new dialog opens on the kept size, item 32 - 12 = 20.
		assertEquals(32 - 12, ((WheelView) again.findViewById(R.id.fsize)).getCurrentItem());
	}

	@Test
	public void copiedTextIsTaggedOnceAndALinkCrawled() throws Exception {
		// The settings' watch switches are on, as the first launch sets them.
		app().setBool(R.string.preference_key_link_listener, true);
		app().setBool(R.string.preference_key_text_listener, true);
		HomeTest.signInToHome("clipper");
		// Signing in to the home starts the monitor; Robolectric only records the started intent,
		// so the test builds the service from that intent.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(ClipboardMonitor.class.getName(), started.getComponent().getClassName());
		ServiceController<ClipboardMonitor> monitor = Robolectric.buildService(ClipboardMonitor.class, started).create();
		try {
			ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText("", "a thought worth a tag"));
			// Copying text leads the monitor to start TagNowActivity with the text as the clip
			// extra.
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
			Intent tag = shadowOf(app()).getNextStartedActivity();
			assertEquals(TagNowActivity.class.getName(), tag.getComponent().getClassName());
			assertEquals("a thought worth a tag", tag.getStringExtra("clip"));
			// The tag screen asks for the older sign-in once, then sends the tag to the API that it names.
			TagNowActivity tagNow = start(TagNowActivity.class, tag);
			TagNowTest.editor(tagNow, null);
			Intent login = waitForStarted(tagNow);
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			// The result code of the sign-in done on the login screen is handed back to the tag
			// screen as its activity result.
			shadowOf(tagNow).receiveResult(login, shadowOf(signInOn(login, "clipper@mail.example")).getResultCode(), null);
			settle(600);
			type(tagNow, R.id.et_tag, "thoughts");
			shadowOf(tagNow).clickMenuItem(R.id.action_push);
			waitFor(() -> "Tag sent".equals(lastToast()));
			assertEquals(TagsListActivity.class.getName(), nextStarted(tagNow).getComponent().getClassName());
			// The stored tag, found under the user's uid, keeps the copied text as its content.
			assertEquals("a thought worth a tag", TagNowTest.storedTag(Integer.parseInt(app().getStr(R.string.key_user_uid)), "thoughts").getString("cont"));
			// The same text copied again is not offered again.
			clipboard.setPrimaryClip(ClipData.newPlainText("again", "a thought worth a tag"));
			settle(500);
			assertNull(shadowOf(app()).getNextStartedActivity());
			// A copied link to a page with text is crawled.
			post("http://stub.example/pages", "url=http://news.example/clip/1&html=" + URLEncoder.encode("<html><body>Rails</body></html>", "UTF-8"));
			clipboard.setPrimaryClip(ClipData.newPlainText("", "http://news.example/clip/1"));
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
			Intent crawl = shadowOf(app()).getNextStartedActivity();
			assertEquals(WebToTagActivity.class.getName(), crawl.getComponent().getClassName());
			assertEquals("http://news.example/clip/1", crawl.getStringExtra("url"));
			// The settings' "Watch copied text" switch turned off: copied text is left alone.
			SettingsActivity settings = start(SettingsActivity.class, new Intent());
			// The switch is on page 3 of the settings. The queue of started activities is cleared
			// afterwards, so only starts caused by the next copy are checked.
			SettingsTest.click(SettingsTest.open(settings, 3), "Watch copied text");
			shadowOf(app()).clearNextStartedActivities();
			clipboard.setPrimaryClip(ClipData.newPlainText("", "another thought"));
			settle(500);
			assertNull(shadowOf(app()).getNextStartedActivity());
		} finally {
			// Destroys the service even when an assertion above fails.
			monitor.destroy();
		}
	}
}

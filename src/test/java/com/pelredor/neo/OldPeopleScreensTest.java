/*
 * Drives the older people screens against the test servers. Each test signs a user in with
 * OldTagScreensTest.signIn, seeds follows, tags, messages or uploads over HTTP, then starts the
 * activity, waits for its lists to fill, and checks rows, toasts, stored preferences and the
 * server's answers. The listOf helper finds a pager fragment's list by its "type" argument, which
 * is how the fans and messages tests reach the pages of types 5 to 8. Every test depends on the
 * preferences that signIn writes before the screen starts.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelredor.neo.activity.PrtMsgActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The older people screens: the @-list, the gallery, the profile edit, fans and follows, messages. */
public class OldPeopleScreensTest extends AppTestCase {

	/** An image uploaded as the older screens do it (multipart "image"); its path on the image host. */
	static String upload(JSONObject user, byte[] image) throws Exception {
		// The token travels in the query string. The body is written by hand as a single multipart
		// part named image, so the boundary in the Content-Type header must match the delimiters
		// written below.
		HttpURLConnection c = (HttpURLConnection) new URL("http://image.example/img/upload?token=" + user.getString("token")).openConnection();
		// setDoOutput lets getOutputStream be opened, and HttpURLConnection then sends the request
		// as a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		try (OutputStream out = c.getOutputStream()) {
			// ISO-8859-1 writes each header character as exactly one byte. The blank line after
			// the part header separates it from the raw image bytes.
			out.write("--xx\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n\r\n".getBytes("ISO-8859-1"));
			out.write(image);
			// The closing delimiter ends in two dashes to mark the last part. Try-with-resources
			// closes the stream before the response is read.
			out.write("\r\n--xx--\r\n".getBytes("ISO-8859-1"));
		}
		// A Scanner with the \A delimiter reads the whole body as one token, so an empty body
		// makes next() throw. The img field is a path relative to the image host, and callers
		// prefix it with the host.
		return new JSONObject(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("img");
	}

	@Test
	public void atListPicksFollowedAndTypedNames() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lAt");
		PeopleTest.follow(me, PeopleTest.user("lAnna"));
		PeopleTest.follow(me, PeopleTest.user("lBo"));
		AtListActivity page = start(AtListActivity.class, new Intent());
		ListView l = (ListView) page.findViewById(R.id.atListView);
		// Both followed users must be listed before clicking, so position 1 is a loaded row.
		waitFor(() -> l.getAdapter().getCount() == 2);
		l.performItemClick(null, 1, 0); // lBo
		// The expected "lBo,lCid," shows that a second click on the same row does not add the name
		// again.
		l.performItemClick(null, 1, 0); // once only
		EditText input = (EditText) page.findViewById(R.id.atinput);
		input.setText("lCid");
		// The Done action appends the typed name after the picked one, each name followed by a
		// comma.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("lBo,lCid,", ((TextView) page.findViewById(R.id.atView)).getText().toString());
		page.finish();
		// Finishing the page stores the names as a JSON array under key_tag_atlist, without the
		// view's trailing comma.
		assertEquals("[\"lBo\",\"lCid\"]", app().getStr(R.string.key_tag_atlist));
	}

	@Test
	public void galleryPagesSavesAndOpensOriginal() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lPics");
		// The two uploads are 3 and 2 bytes long, so the saved file's length tells which page was
		// saved.
		String[] imgs = {"http://image.example/" + upload(me, new byte[] {1, 2, 3}), "http://image.example/" + upload(me, new byte[] {4, 5})};
		// On Wi-Fi the original can be opened (on mobile data the button is hidden).
		network(android.net.ConnectivityManager.TYPE_WIFI);
		ImageGalleryActivity page = start(ImageGalleryActivity.class, new Intent().putExtra("imgs", imgs));
		TextView now = (TextView) page.findViewById(R.id.now);
		// The counter is 1-based: position 0 of 2 images reads 1/2.
		assertEquals("1/2", now.getText().toString());
		((ViewPager) page.findViewById(R.id.viewer)).setCurrentItem(1);
		// Idling the main looper runs pending main-thread work, so the page change reaches the
		// counter before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2/2", now.getText().toString());
		page.findViewById(R.id.save).performClick();
		waitFor(() -> "Picture saved".equals(lastToast()));
		// lastIndexOf keeps the leading slash, so appending the name to the folder gives the saved
		// file's path. Its length of 2 bytes matches the second upload, the page that is showing.
		String name = imgs[1].substring(imgs[1].lastIndexOf('/'));
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "pelredor" + name).length());
		page.findViewById(R.id.origin).performClick();
		// The origin button hands the current page's full URL to the next activity as image_url.
		assertEquals(imgs[1], nextStarted(page).getStringExtra("image_url"));
	}

	/** The list of the pager's fragment of a type (MessageListFragment's or FansListFragment's). */
	static AbsListView listOf(android.support.v7.app.AppCompatActivity a, int type) {
		// Scans the attached fragments for one whose type argument matches and whose view exists.
		// Types above 6 (7 fans, 8 follows) hold R.id.userlist, and lower types hold
		// android.R.id.list.
		for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (f.getArguments() != null && f.getArguments().getInt("type") == type && f.getView() != null)
				return f.getView().findViewById(type > 6 ? R.id.userlist : android.R.id.list);
		// Null until a matching fragment has a view, which is why callers check for null inside
		// waitFor.
		return null;
	}

	@Test
	public void fansAndFollowsPagedWithFollowBack() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lStar");
		// The follow count starts at 1, so the follow-back can be checked as an increment to 2.
		app().setInt(R.string.key_user_follows, 1);
		JSONObject fan = PeopleTest.user("lFanA");
		PeopleTest.follow(fan, me);
		PeopleTest.follow(PeopleTest.user("lFanB"), me);
		PeopleTest.follow(me, PeopleTest.user("lIdol"));
		MyFansActivity page = start(MyFansActivity.class, new Intent());
		// Type 7 is the fans page. lFanA and lFanB both follow lStar, which gives two rows.
		waitFor(() -> listOf(page, 7) != null && listOf(page, 7).getAdapter().getCount() == 2);
		AbsListView fans = listOf(page, 7);
		View first = fans.getAdapter().getView(0, null, fans);
		assertEquals("lFanA", ((TextView) first.findViewById(R.id.nn)).getText().toString());
		first.findViewById(R.id.addfo).performClick(); // follows lFanA back
		waitFor(() -> "Followed".equals(lastToast()));
		// Following back raises the stored follow count by one, from 1 to 2.
		assertEquals(2, app().getInt(R.string.key_user_follows));
		// Asked with lStar's token, the server now reports lFanA as followed by lStar.
		assertTrue(read("http://api.sample.example/user/basic?quid=" + fan.getString("id") + "&token=" + me.getString("token")).contains("\"isfocus\":true"));

		// tv_sms switches to the follows page, type 8, whose only row is lIdol, the one user lStar
		// follows.
		page.getSupportActionBar().getCustomView().findViewById(R.id.tv_sms).performClick(); // the follows, as loaded
		AbsListView follows = listOf(page, 8);
		assertEquals("lIdol", ((TextView) follows.getAdapter().getView(0, null, follows).findViewById(R.id.nn)).getText().toString());
		// The fan row built earlier still opens that fan's profile, with the fan's id as uid.
		first.performClick();
		assertEquals(fan.getString("id"), nextStarted(page).getStringExtra("uid"));
	}

	@Test
	public void messagesAndConversationsTabs() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lInbox"), pal = PeopleTest.user("lPal");
		String tid = null;
		// 26 tags are one more than the first load: 25 rows appear, with the newest, lake25, at
		// the top.
		for (int i = 0; i < 26; i++) {
			tid = OldTagScreensTest.tag(me, "lake" + i);
			MessagesTest.message(me, tid, "cms");
		}
		MessagesTest.sms(pal, me, "hello");
		MessageActivity page = start(MessageActivity.class, new Intent());
		// Type 6 is the content messages tab.
		waitFor(() -> listOf(page, 6) != null && listOf(page, 6).getAdapter().getCount() == 25);
		ListView msgs = (ListView) listOf(page, 6);
		assertEquals("lake25", ((TextView) msgs.getAdapter().getView(0, null, msgs).findViewById(R.id.msg_tag)).getText().toString());
		// Selecting row 24, the last of 25, shows the list's end, which fetches the one remaining
		// message, lake0, onto the bottom.
		msgs.setSelection(24); // the next page when the last row shows
		waitFor(() -> msgs.getAdapter().getCount() == 26);
		assertEquals("lake0", ((TextView) msgs.getAdapter().getView(25, null, msgs).findViewById(R.id.msg_tag)).getText().toString());
		msgs.getAdapter().getView(0, null, msgs).performClick();
		// tid still holds the last tag created, lake25, which is row 0.
		assertEquals(tid, nextStarted(page).getStringExtra("tid"));

		page.getSupportActionBar().getCustomView().findViewById(R.id.tv_sms).performClick();
		// Type 5 is the private messages tab. lPal's single message makes one conversation row.
		waitFor(() -> listOf(page, 5) != null && listOf(page, 5).getAdapter().getCount() == 1);
		ListView sms = (ListView) listOf(page, 5);
		View row = sms.getAdapter().getView(0, null, sms);
		assertEquals("lPal", ((TextView) row.findViewById(R.id.sms_nn)).getText().toString());
		assertEquals("hello", ((TextView) row.findViewById(R.id.sms_words)).getText().toString());
		row.performClick();
		Intent chat = nextStarted(page);
		assertEquals(PrtMsgActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is opened on the other user's id, passed as quid.
		assertEquals(pal.getString("id"), chat.getStringExtra("quid"));
	}

	@Test
	public void modifyNicknameAndGender() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lName");
		// lTaken exists only so that its nickname collides with the change below.
		PeopleTest.user("lTaken");
		ModifyActivity nick = start(ModifyActivity.class, new Intent().putExtra("type", ModifyActivity.TYPE_MODIFY_NICKNAME));
		EditText field = (EditText) nick.findViewById(R.id.input);
		// The field starts out holding the stored nickname.
		assertEquals("lName", field.getText().toString());
		field.setText("");
		nick.findViewById(R.id.btn_confirm).performClick(); // an empty nickname is refused here
		// The check runs before any request, so the toast is already there without a wait.
		assertEquals("A nickname has 2 to 12 letters, digits or _", lastToast());
		field.setText("lTaken");
		nick.findViewById(R.id.btn_confirm).performClick(); // another user's, by the server
		waitFor(() -> "Could not save the change".equals(lastToast()));
		// After the server refuses the change, the confirm button is enabled again so the user can
		// retry.
		assertTrue(nick.findViewById(R.id.btn_confirm).isEnabled());
		field.setText("lNewName");
		nick.findViewById(R.id.btn_confirm).performClick();
		waitFor(nick::isFinishing);
		// Success finishes the screen and stores the new nickname in preferences as well as on the
		// server.
		assertEquals("lNewName", app().getStr(R.string.key_user_nick));
		String basic = "http://api.sample.example/user/basic?quid=" + me.getString("id");
		assertTrue(read(basic).contains("\"nickname\":\"lNewName\""));

		ModifyActivity sex = start(ModifyActivity.class, new Intent().putExtra("type", ModifyActivity.TYPE_MODIFY_SEX));
		// A user with no sex stored starts with the unknow button checked.
		assertTrue(((RadioButton) sex.findViewById(R.id.unknow)).isChecked());
		((RadioButton) sex.findViewById(R.id.female)).setChecked(true);
		// Choosing female stores "0", both in preferences and on the server.
		sex.findViewById(R.id.btn_confirm).performClick();
		waitFor(sex::isFinishing);
		assertEquals("0", app().getStr(R.string.key_user_sex));
		assertTrue(read(basic).contains("\"sex\":\"0\""));
	}

	@Test
	public void modifyPassword() throws Exception {
		OldTagScreensTest.signIn("lPw");
		// signIn created the account with password secret1, which the old-password field repeats.
		ModifyActivity pw = start(ModifyActivity.class, new Intent().putExtra("type", ModifyActivity.TYPE_MODIFY_PSWD));
		((EditText) pw.findViewById(R.id.oldpswd)).setText("secret1");
		((EditText) pw.findViewById(R.id.newpswd)).setText("fresh12");
		((EditText) pw.findViewById(R.id.input)).setText("fresh13");
		pw.findViewById(R.id.btn_confirm).performClick();
		// The new password and its confirmation differ, so the screen refuses locally before any
		// request.
		assertEquals("The two new passwords differ", lastToast());
		((EditText) pw.findViewById(R.id.input)).setText("fresh12");
		pw.findViewById(R.id.btn_confirm).performClick();
		waitFor(pw::isFinishing);
		assertEquals("Saved", lastToast());
		// The preference keeps the MD5 of the new password, not the text. The server accepts that
		// same hash at login and answers with a tokenid.
		assertEquals(com.pelredor.neo.utils.Util.MD5("fresh12"), app().getStr(R.string.key_user_pswd));
		assertTrue(post("http://api.sample.example/account/login", "account=lPw&pswd=" + com.pelredor.neo.utils.Util.MD5("fresh12")).contains("tokenid"));
	}
}

/*
 * Tests of the newer settings screen, driven the way taps would drive it. open clicks a header row
 * and returns the preference fragment it shows. click finds a preference by its title and taps it.
 * edit types into an EditTextPreference dialog and confirms. signIn creates a server user and
 * stores its id, session cookie, nick and email. The tests cover account edits and their
 * server-side rules, picking and cropping an avatar, logging out, and a switch that must keep its
 * value across a restart.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The newer settings screen (SettingsActivity): headers, nested preference fragments, account. */
public class SettingsTest extends AppTestCase {

	/** Opens the header at a position of the list (its own header view is position 0). */
	static PreferenceFragment open(SettingsActivity settings, int header) throws Exception {
		ListView list = settings.findViewById(android.R.id.list);
		// Position 0 is the list's own header view, so header 0 is clicked at position 1. The 100
		// ms lets the fragment transaction run.
		list.performItemClick(null, header + 1, 0);
		settle(100);
		// The first PreferenceFragment found is returned. With none, the test fails with an
		// AssertionError.
		for (Fragment f : settings.getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
		throw new AssertionError("no fragment");
	}

	/** Clicks a preference of a fragment's list, as a tap does. */
	static Preference click(PreferenceFragment fragment, String title) {
		ListView list = fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// getTitle returns a CharSequence, so String.valueOf turns it into text for the
			// comparison. The first preference whose title matches wins.
			if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
				// A real row view from the adapter is passed, so the click goes through the list
				// as a tap would.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return (Preference) item;
			}
		}
		throw new AssertionError("no preference " + title);
	}

	/** Signs a new user in, as the newer sign-in leaves it. */
	static void signIn(String nick, String email) throws Exception {
		org.json.JSONObject user = new org.json.JSONObject(post("http://stub.example/users", "nick=" + nick + "&email=" + email));
		app().setInt(R.string.key_user_id, user.getInt("id"));
		// The cookie is stored as "_dblog_sess=" followed by the server's session value.
		app().setStr(R.string.key_user_cookie, "_dblog_sess=" + user.getString("session"));
		app().setStr(R.string.key_user_nick_name, nick);
		app().setStr(R.string.key_user_email, email);
	}

	/** Types a value into an EditTextPreference's dialog and confirms it. */
	static void edit(PreferenceFragment fragment, String title, String value) throws Exception {
		android.preference.EditTextPreference pref = (android.preference.EditTextPreference) click(fragment, title);
		pref.getEditText().setText(value);
		((android.app.AlertDialog) pref.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// settle(0) lets the work that was queued by the confirm run.
		settle(0);
	}

	@Test
	public void nickNameIsChanged() throws Exception {
		signIn("nina", "nina@mail.example");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		PreferenceFragment account = open(settings, 0);
		final Preference nick = account.findPreference("key_user_nick_name");
		// Before any edit, the summary shows the stored nick.
		assertEquals("nina", nick.getSummary());
		edit(account, "Nick name", "nora");
		// Both the stored nick and the summary must change. The wait is needed because the change
		// is checked with the server, as the taken-name case below shows.
		waitFor(() -> "nora".equals(app().getStr(R.string.key_user_nick_name)) && "nora".equals(String.valueOf(nick.getSummary())));
	}

	@Test
	public void accountEditsFollowTheRules() throws Exception {
		// A user named "tina" is created first, so that nick is already taken when rita asks for
		// it.
		post("http://stub.example/users", "nick=tina");
		signIn("rita", "rita@mail.example");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		PreferenceFragment account = open(settings, 0);
		edit(account, "Nick name", "tina");
		waitFor(() -> "This nick name is taken".equals(lastToast()));
		// After the refusal, the summary still shows "rita".
		assertEquals("rita", account.findPreference("key_user_nick_name").getSummary());
		edit(account, "Signature", "x");
		// A one-character signature is refused at once with a toast, so no wait is needed.
		assertEquals("A signature needs at least 2 characters", lastToast());
		edit(account, "Signature", "abcdefghijklmnopqrstuvwxy");
		// 25 letters go in, but only the first 20, "a" through "t", are stored.
		waitFor(() -> "abcdefghijklmnopqrst".equals(app().getStr(R.string.key_user_signature)));
		android.preference.ListPreference sex = (android.preference.ListPreference) click(account, "Gender");
		android.app.AlertDialog choices = (android.app.AlertDialog) sex.getDialog();
		// Picking the entry at position 2 stores sex 1. Dismissing the dialog closes it.
		choices.getListView().performItemClick(null, 2, 0);
		choices.dismiss();
		waitFor(() -> app().getInt(R.string.key_user_sex) == 1);
		click(account, "Change password");
		assertEquals(ActivityForgetPassEmailStepOne.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void avatarIsPickedCroppedAndSent() throws Exception {
		signIn("ava", "ava@mail.example");
		// Both storage permissions are granted first, so the avatar click reaches the picker.
		shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.findViewById(R.id.iv_avatar).performClick();
		Intent chooser = nextStarted(settings);
		java.io.File picked = new java.io.File(settings.getCacheDir(), "picked.jpg");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
			// An 800×600 JPEG is written into the cache directory and returned as the picker's
			// result by its file Uri.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = nextStarted(settings);
		// The crop intent is run in the crop activity itself, and that activity's result code and
		// intent are fed back to the settings screen.
		Activity cropper = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop).setup().get();
		shadowOf(settings).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		waitFor(() -> app().getInt(R.string.key_user_avatar_ver) == 1);
		settle(3000);
		Bitmap avatar = BitmapFactory.decodeFile(com.pelredor.neo.Utils.FileUtils.getRootPath() + "avatar.png");
		// The saved avatar.png is square even though the picked picture is 800×600, which shows
		// the crop was applied.
		assertEquals(avatar.getWidth(), avatar.getHeight());
		assertTrue(read("http://avatar.example/" + app().getInt(R.string.key_user_id)).length() > 0);
		// The last broadcast sent must carry type 1.
		Intent home = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals(1, home.getIntExtra("type", 0));
	}

	@Test
	public void logoutEndsTheSessionAndGoesBackToTheStart() throws Exception {
		signIn("lou", "lou@mail.example");
		String cookie = app().getStr(R.string.key_user_cookie);
		// Home is started first so that the logout can be seen to finish it as well as settings.
		Activity home = start(HomeActivity.class, new Intent());
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		settings.findViewById(R.id.btn_quit).performClick();
		waitFor(home::isFinishing);
		assertTrue(settings.isFinishing());
		// Logout starts PrefaceActivity from home, empties the stored cookie and sets the stored
		// id to -1.
		assertEquals(PrefaceActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		assertEquals("", app().getStr(R.string.key_user_cookie));
		assertEquals(-1, app().getInt(R.string.key_user_id));
		// The session is gone at the server too.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://rapi.example/user/session").openConnection();
		c.setRequestMethod("DELETE");
		c.setRequestProperty("Cookie", cookie);
		// The old cookie is sent with a second DELETE, and its reply must carry code 3. The
		// Scanner's "\\A" delimiter reads the whole stream as one token.
		assertEquals(3, new org.json.JSONObject(new java.util.Scanner(c.getInputStream()).useDelimiter("\\A").next()).getInt("code"));
	}

	@Test
	public void switchSurvivesRestart() throws Exception {
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		// The action bar shows the home-as-up option.
		assertTrue((settings.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Header 3 is the clipboard group, at list position 4.
		PreferenceFragment clipboard = open(settings, 3);
		SwitchPreference links = (SwitchPreference) click(clipboard, "Watch copied links");
		assertFalse(links.isChecked());
		assertFalse(app().getBool(R.string.preference_key_link_listener));
		// Settings is finished and started anew, so the fragment is rebuilt from the stored
		// values. The link switch stays off, and the text switch stays on.
		settings.finish();
		settings = start(SettingsActivity.class, new Intent());
		clipboard = open(settings, 3);
		assertFalse(((SwitchPreference) clipboard.findPreference("preference_key_link_listener")).isChecked());
		assertTrue(((SwitchPreference) clipboard.findPreference("preference_key_text_listener")).isChecked());
	}
}

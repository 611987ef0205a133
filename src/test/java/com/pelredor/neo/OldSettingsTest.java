/*
 * Tests the two older settings screens. One is a preference screen whose nickname and gender rows
 * open dialogs that change them on the server. The other is an option list whose choices persist
 * across a restart, whose quit row clears the token and whose update row checks for a newer
 * release. clickRow and value reach option rows by position, offset by 1 for the list's leading
 * row.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelredor.neo.activity.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The older settings screens: activity.SettingsActivity (icon preferences) and SettingActivity (a list). */
public class OldSettingsTest extends AppTestCase {

	/** Signs a new user in, as the older sign-in leaves it (its token on the shared client). */
	static void signIn(String nick) throws Exception {
		// The user is created without a password. Sex "1" is stored so that the gender change
		// below is a real change.
		JSONObject user = new JSONObject(post("http://stub.example/users", "nick=" + nick));
		app().setStr(R.string.key_user_token, user.getString("token"));
		app().setStr(R.string.key_user_nick, nick);
		app().setStr(R.string.key_user_sex, "1");
		// Setting Web's static client field to null means no client from an earlier test is
		// reused.
		ReflectionHelpers.setStaticField(com.pelredor.neo.utils.Web.class, "client", null);
	}

	static void clickRow(ListView list, int position) {
		// An adapter-built row is passed as the clicked view, with the position as index and 0 as
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Types a new nick name into the nick dialog of activity.SettingsActivity. */
	static void changeNick(SettingsActivity settings, String nick) throws Exception {
		// Row 0 of the preference list is the nickname; its dialog is the latest one shown.
		clickRow((ListView) settings.findViewById(android.R.id.list), 0);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.inputTxt)).setText(nick);
		dialog.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void nickNameIsChangedAtTheServer() throws Exception {
		signIn("olda");
		// A second user takes the nickname "taken", so the first change is refused.
		post("http://stub.example/users", "nick=taken");
		SettingsActivity settings = start(SettingsActivity.class, new Intent());
		assertEquals("olda", settings.getPreferenceScreen().getPreference(0).getSummary());
		changeNick(settings, "taken");
		waitFor(() -> "This nickname is taken".equals(lastToast()));
		// A refused change leaves the stored nick unchanged.
		assertEquals("olda", app().getStr(R.string.key_user_nick));
		changeNick(settings, "oldb");
		waitFor(() -> "oldb".equals(app().getStr(R.string.key_user_nick)));
		assertEquals("oldb", settings.getPreferenceScreen().getPreference(0).getSummary());
		assertEquals("Nick name changed", lastToast());
		clickRow((ListView) settings.findViewById(android.R.id.list), 1);
		android.app.Dialog gender = ShadowDialog.getLatestDialog();
		((android.widget.RadioButton) gender.findViewById(R.id.third)).setChecked(true);
		// Row 1 is gender. The third option stores "-1" and shows Secret as the summary.
		gender.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "Gender changed".equals(lastToast()));
		assertEquals("-1", app().getStr(R.string.key_user_sex));
		assertEquals("Secret", settings.getPreferenceScreen().getPreference(1).getSummary());
	}

	@Test
	public void listOptionsSurviveRestart() throws Exception {
		SettingActivity settings = start(SettingActivity.class, new Intent());
		ListView list = (ListView) settings.findViewById(R.id.oplist);
		// One click on each row moves notification to Vibrate and turns the URL option Off.
		clickRow(list, 1 + SettingActivity.NOTIFICATION);
		clickRow(list, 1 + SettingActivity.URL);
		settings.finish();
		// A fresh activity reads the options back from preferences.
		list = (ListView) start(SettingActivity.class, new Intent()).findViewById(R.id.oplist);
		assertEquals("Vibrate", value(list, SettingActivity.NOTIFICATION));
		assertEquals("Off", value(list, SettingActivity.URL));
		// TEXT was never clicked, so it keeps its default of On.
		assertEquals("On", value(list, SettingActivity.TEXT));
		// URL Off is stored as true under a key that names the closing of the listener.
		assertTrue(app().getBool(R.string.key_close_url_clipboard_listener));
	}

	static String value(ListView list, int row) {
		return ((android.widget.TextView) list.getAdapter().getView(1 + row, null, list).findViewById(R.id.st_value)).getText().toString();
	}

	@Test
	public void quitClearsTheToken() throws Exception {
		signIn("quin");
		SettingActivity settings = start(SettingActivity.class, new Intent());
		// The quit row asks for confirmation before acting.
		clickRow((ListView) settings.findViewById(R.id.oplist), 1 + SettingActivity.QUIT);
		android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(settings::isFinishing);
		// Confirming finishes the screen and resets the token to an empty string.
		assertEquals("", app().getStr(R.string.key_user_token));
	}

	@Test
	public void newerVersionIsOfferedFromSettings() throws Exception {
		SettingActivity settings = start(SettingActivity.class, new Intent());
		ListView list = (ListView) settings.findViewById(R.id.oplist);
		clickRow(list, 1 + SettingActivity.UPDATE);
		// No newer release is known yet, so the row answers at once with a toast.
		assertEquals("This is the newest version", lastToast());
		// The release endpoint is given version 75. The finally block sets 74 again, so later
		// tests see no newer version.
		post("http://stub.example/release", "ver=75&vern=v5.0.27&url=http://static.example/neo.apk&info=faster");
		try {
			// The newest version that the app has heard of (nothing in the code stores it yet).
			app().setInt(R.string.key_ver, 75);
			clickRow(list, 1 + SettingActivity.UPDATE);
			// The check answers later, so the test waits for the UpdateDialog, whose info shows
			// the version name and notes.
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.pelredor.neo.dialog.UpdateDialog);
			String info = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString();
			assertTrue(info, info.contains("v5.0.27") && info.contains("faster"));
		} finally {
			post("http://stub.example/release", "ver=74&vern=v5.0.26&url=http://static.example/neo.apk&info=");
		}
	}
}

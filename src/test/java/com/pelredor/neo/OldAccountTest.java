/*
 * Tests the older account screens: two LoginActivity classes, registration in one or two steps,
 * and the password change in settings. The helpers create users on the server, sign in through the
 * older API with the MD5 of the password, and read a profile back so that tests can check the
 * state stored on the server. Most steps click a button and then wait for a toast, a finish or the
 * next started activity.
 */
package com.pelredor.neo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.activity.RegisterActivity;
import com.pelredor.neo.activity.SettingsActivity;
import com.pelredor.neo.activity.TagsActivity;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Photo;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Web;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The older account screens against the stand-in's older account API. */
public class OldAccountTest extends AppTestCase {

	private static String user(String email, String password) throws Exception {
		// The nick is the part of the address before "@"; the reply's token is returned.
		String reply = post("http://stub.example/users", "email=" + email + "&nick=" + email.split("@")[0] + "&password=" + password);
		return new JSONObject(reply).getString("token");
	}

	/** The older API's sign-in reply, as the server keeps the user. */
	private static JSONObject profile(String email, String password) throws Exception {
		// The password is sent as Str.makeMD5 of the plain text, as the older screens send it.
		return new JSONObject(post("http://api.sample.example/account/login", "email=" + email + "&pswd=" + Str.makeMD5(password)));
	}

	/** Signs in as the older screens keep it: MyApp.setUserInfo, the Web client's token. */
	private static void signIn(String email, String password) throws Exception {
		JSONObject reply = profile(email, password);
		app().setUserInfo(reply);
		// The Web client sends the token header with later requests, so the screens started
		// afterwards act as this user.
		Web.getClient().addHeader(Constant.TOKEN, reply.getString("tokenid"));
	}

	/** AppTestCase.type, for a dialog's field. */
	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String started(Activity a) {
		// The class name of the next activity that the given one started.
		return nextStarted(a).getComponent().getClassName();
	}

	@Test
	public void loginForResultKeepsUserAndListsPastUsers() throws Exception {
		user("ann@site.example", "secret1");
		Intent forResult = new Intent().putExtra(LoginActivity.NEEDRESULT, true);
		LoginActivity a = start(LoginActivity.class, forResult);
		a.findViewById(R.id.btn_login).performClick();
		// Empty fields are rejected with a toast before any request is made.
		assertEquals("Please fill in your account and password", lastToast());
		type(a, R.id.acc, "ann@site.example");
		type(a, R.id.pwd, "wrong-pw");
		a.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "Wrong account or password".equals(lastToast()));
		// After a failed sign-in the form stays visible for another try.
		assertEquals(View.VISIBLE, a.findViewById(R.id.body).getVisibility());
		type(a, R.id.pwd, "secret1");
		a.findViewById(R.id.btn_login).performClick();
		waitFor(a::isFinishing);
		// With NEEDRESULT set, a successful sign-in finishes with RESULT_OK and keeps the nick
		// from the address.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("ann", app().getStr(R.string.key_user_nick));
		LoginActivity b = start(LoginActivity.class, forResult);
		type(b, R.id.acc, "");
		((android.widget.AdapterView<?>) b.findViewById(R.id.userlist)).performItemClick(null, 0, 0);
		assertEquals("ann@site.example", ((EditText) b.findViewById(R.id.acc)).getText().toString());
	}

	/** The older screens that a tag's page leads to, for a user signed in on LoginActivity (as TokenManager sends one). */
	@Test
	public void signedInOnLoginTheOlderOwnPageAndOwnMentionOpen() throws Exception {
		String uid = new JSONObject(post("http://stub.example/users", "email=dee@site.example&nick=dee&password=secret1")).getString("id");
		// The tag mentions dee in its "at" list, so the tag page shows a clickable "@dee".
		String tid = new JSONObject(post("http://stub.example/old/tags", "{\"uid\":" + uid + ",\"tag\":\"pond\",\"at\":[{\"nn\":\"dee\"}]}")).getString("_id");
		LoginActivity login = start(LoginActivity.class, new Intent().putExtra(LoginActivity.NEEDRESULT, true));
		type(login, R.id.acc, "dee@site.example");
		type(login, R.id.pwd, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		com.pelredor.neo.activity.ConversationActivity tag = start(com.pelredor.neo.activity.ConversationActivity.class, new Intent().putExtra("tid", tid));
		TextView at = tag.findViewById(R.id.at);
		waitFor(() -> at.getText().toString().equals("@dee"));
		((android.text.Spanned) at.getText()).getSpans(0, 4, android.text.style.ClickableSpan.class)[0].onClick(at);
		// Running the pending tasks records the activity that the span's click started.
		settle(0);
		Intent own = nextStarted(tag);
		assertEquals(com.pelredor.neo.activity.UserActivity.class.getName(), own.getComponent().getClassName());
		Activity page = start(com.pelredor.neo.activity.UserActivity.class, own);
		assertEquals("Your tags: 1", ((TextView) page.findViewById(R.id.tv_sub_info)).getText().toString());
	}

	@Test
	public void loginRefreshesSavedTokenThenHome() throws Exception {
		// A token the server does not know, with auto sign-in on, makes the page ask for a new
		// sign-in and show the form.
		app().setStr(R.string.key_user_token, "no-such-token");
		app().setBool(R.string.key_autologin, true);
		LoginActivity stale = start(LoginActivity.class, new Intent());
		waitFor(() -> "Please sign in again".equals(lastToast()));
		assertEquals(View.VISIBLE, stale.findViewById(R.id.acc).getVisibility());
		String token = user("bob@site.example", "secret2");
		app().setStr(R.string.key_user_token, token);
		LoginActivity a = start(LoginActivity.class, new Intent());
		waitFor(a::isFinishing);
		assertEquals(HomeActivity.class.getName(), started(a));
		// With a valid saved token the page opens HomeActivity and stores a new token with an
		// expiry later than now.
		assertNotEquals(token, app().getStr(R.string.key_user_token));
		assertTrue(app().getLong(R.string.key_user_expire) > System.currentTimeMillis());
	}

	@Test
	public void loginLinks() throws Exception {
		LoginActivity splash = start(LoginActivity.class, new Intent());
		// Started plainly, the page opens IntroActivity once 1700 ms of looper time have passed.
		settle(1700);
		assertEquals(IntroActivity.class.getName(), started(splash));
		LoginActivity a = start(LoginActivity.class, new Intent().putExtra(LoginActivity.NEEDRESULT, true));
		a.findViewById(R.id.btn_forget_pw).performClick();
		assertEquals(ActivityForgetPassEmailStepOne.class.getName(), started(a));
		a.findViewById(R.id.btn_register).performClick();
		assertEquals(RegisterActivity.class.getName(), started(a));
	}

	@Test
	public void olderLoginThenTagsAndPasswordReset() throws Exception {
		user("cat@site.example", "secret3");
		com.pelredor.neo.activity.LoginActivity a = start(com.pelredor.neo.activity.LoginActivity.class, new Intent());
		type(a, R.id.ac, "cat@site.example");
		// A 3-character password fails the 6-to-16 check as a field error, without a request.
		type(a, R.id.pw, "123");
		a.findViewById(R.id.btn_login).performClick();
		assertEquals("6 to 16 characters, without blanks", ((EditText) a.findViewById(R.id.pw)).getError().toString());
		type(a, R.id.pw, "secret9");
		a.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "Wrong account or password".equals(lastToast()));
		type(a, R.id.pw, "secret3");
		a.findViewById(R.id.btn_login).performClick();
		waitFor(a::isFinishing);
		assertEquals(TagsActivity.class.getName(), started(a));
		// A successful sign-in opens TagsActivity and saves the address in the account list
		// preference.
		assertEquals("cat@site.example", app().getStr(R.string.key_account_list));
		// A password reset, at the API that the sign-in named.
		start(com.pelredor.neo.activity.LoginActivity.class, new Intent()).findViewById(R.id.btn_forget_pw).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		type(dialog, R.id.input, "nobody@site.example");
		dialog.findViewById(R.id.btn_ok).performClick();
		// An unknown address gets the failure toast; the same dialog is reused for the known
		// address.
		waitFor(() -> "The mail could not be sent".equals(lastToast()));
		type(dialog, R.id.input, "cat@site.example");
		dialog.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "A mail to set a new password is sent".equals(lastToast()));
	}

	@Test
	public void registerBasicThenExtraWithAvatar() throws Exception {
		user("dan@site.example", "secret4");
		// Mounted external storage lets the avatar's temporary file be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RegisterActivity a = start(RegisterActivity.class, new Intent());
		a.findViewById(R.id.btn_disagree).performClick();
		a.findViewById(R.id.btn_next).performClick();
		// Refusing the agreement makes Next show a dialog instead of the next step.
		assertEquals("You can register only if you agree to the user agreement",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info)).getText().toString());
		a.findViewById(R.id.btn_agree).performClick();
		type(a, R.id.email, "dan@site.example");
		type(a, R.id.nick, "dan2");
		type(a, R.id.pw, "secret4");
		a.findViewById(R.id.btn_next).performClick();
		// An address that is already registered fails the first step, and the second step stays
		// hidden.
		waitFor(() -> "The network failed; please try again".equals(lastToast()));
		assertEquals(View.GONE, a.findViewById(R.id.step2).getVisibility());
		type(a, R.id.email, "Dora@site.example");
		a.findViewById(R.id.btn_next).performClick();
		waitFor(() -> a.findViewById(R.id.step2).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.avatar).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picture is written to the temporary file, and the result intent carries no data, so
		// the page reads that file.
		picture(Photo.getTempFile());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
		waitFor(() -> "Your avatar is uploaded".equals(lastToast()));
		a.findViewById(R.id.guy).performClick();
		type(a, R.id.moblie, "13800000004");
		a.findViewById(R.id.btn_finish).performClick();
		waitFor(a::isFinishing);
		assertEquals(TagsActivity.class.getName(), started(a));
		JSONObject dora = profile("dora@site.example", "secret4");
		// The "guy" choice is stored as sex "1", and the phone and avatar saved on the server
		// match what the page set.
		assertEquals("1", dora.getString("sex"));
		assertEquals("13800000004", dora.getString("phone"));
		assertEquals(app().getStr(R.string.key_user_avatar), dora.getString("avatar"));
	}

	@Test
	public void registerExtraUploadsAvatarThenIntro() throws Exception {
		user("eve@site.example", "secret5");
		signIn("eve@site.example", "secret5");
		RegisterExtraActivity a = start(RegisterExtraActivity.class, new Intent());
		type(a, R.id.phone, "12345");
		a.findViewById(R.id.btn_enter).performClick();
		// A 5-digit phone is refused with a toast; clearing the field lets the form go on without
		// a phone.
		assertEquals("This is not a valid mobile number", lastToast());
		type(a, R.id.phone, "");
		a.findViewById(R.id.avatar).performClick();
		// Item 1 of the avatar dialog picks an existing image, which comes back as the result's
		// data Uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri photo = Uri.fromFile(picture(File.createTempFile("pick", ".jpg")));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		waitFor(() -> "Avatar uploaded".equals(lastToast()));
		String img = app().getStr(R.string.key_user_avatar);
		// The uploaded image is also readable at 256 size, at the path with "ori/" replaced by
		// "256/".
		assertFalse(read("http://image.example/" + img.replace("ori/", "256/")).isEmpty());
		a.findViewById(R.id.male).performClick();
		a.findViewById(R.id.btn_enter).performClick();
		waitFor(a::isFinishing);
		assertEquals(IntroActivity.class.getName(), started(a));
		JSONObject eve = profile("eve@site.example", "secret5");
		assertEquals("1", eve.getString("sex"));
		assertEquals(img, eve.getString("avatar"));
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		user("fay@site.example", "secret6");
		signIn("fay@site.example", "secret6");
		SettingsActivity s = start(SettingsActivity.class, new Intent());
		Preference item = s.getPreferenceScreen().findPreference(s.getString(R.string.key_menu_change_pw));
		// The preference is found by its key string and clicked by calling onPreferenceClick
		// directly, which opens the change dialog.
		s.onPreferenceClick(item);
		Dialog dialog = ShadowDialog.getLatestDialog();
		changePw(dialog, "secret6", "abcdef1", "abcdef2");
		// Different new passwords are rejected with a toast before any request.
		assertEquals("The two new passwords differ", lastToast());
		changePw(dialog, "wrong-old", "abcdef1", "abcdef1");
		waitFor(() -> "The old password is wrong".equals(lastToast()));
		s.onPreferenceClick(item);
		changePw(dialog, "secret6", "abcdef1", "abcdef1");
		waitFor(() -> "Your password is changed".equals(lastToast()));
		// The new password signs in; the reply has no "code" field, which is present only in a
		// failed sign-in.
		assertFalse(profile("fay@site.example", "abcdef1").has("code"));
	}

	/**
	 * Fills in the old password and the new one twice, then presses OK.
	 */
	private static void changePw(Dialog dialog, String old, String new1, String new2) {
		type(dialog, R.id.tv_origin, old);
		type(dialog, R.id.tv_new1, new1);
		type(dialog, R.id.tv_new2, new2);
		dialog.findViewById(R.id.btn_ok).performClick();
	}
}

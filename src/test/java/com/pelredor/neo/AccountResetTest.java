/*
 * Covers password reset by email and by SMS, each a two-step flow whose first step sends a code
 * that the test reads back from the server. It also runs the three tasks of ResetItemsActivity in
 * turn on one signed-in account. Helpers sign in directly against the API to check what the server
 * now accepts, and request codes as the signed-in user would. The three tasks share state: each
 * later one relies on the password and number set by the earlier ones.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** The account screens: reset a forgotten password by email and by SMS; ResetItemsActivity's three tasks. */
public class AccountResetTest extends AppTestCase {

	/** Signs in with the server's answer: the code of a sign-in reply, 0 when it succeeds. */
	static int signIn(String how, String form) throws Exception {
		// Goes to the API directly, not through the app, so it checks only what the server holds.
		return new JSONObject(post("http://rapi.example/user/session/" + how, form)).getInt("code");
	}

	@Test
	public void resetPasswordByEmail() throws Exception {
		// Two accounts: the second is reset, and the first is checked at the end to confirm it
		// keeps its password.
		post("http://stub.example/users", "email=kim3@example.com&nick=kim3&password=secret1");
		post("http://stub.example/users", "email=lee3@example.com&nick=lee3&password=secret2");
		ActivityForgetPassEmailStepOne one = start(ActivityForgetPassEmailStepOne.class, null);
		type(one, R.id.actv_email, "nobody3@example.com");
		one.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "No account has this email".equals(lastToast()));
		// Capitalised, yet the code is read for the lowercase address.
		type(one, R.id.actv_email, "Lee3@example.com");
		one.findViewById(R.id.btn_next).performClick();
		Intent next = waitForStarted(one);
		String code = read("http://stub.example/codes?to=lee3@example.com");

		ActivityForgetPassEmailStepTwo two = start(ActivityForgetPassEmailStepTwo.class, next);
		type(two, R.id.et_verifycode, code);
		type(two, R.id.et_password, "newpass2");
		type(two, R.id.et_reinput, "newpass3");
		two.findViewById(R.id.btn_ok).performClick();
		// Checked at once with no wait, because the mismatch is caught on the screen before any
		// request.
		assertEquals("The two passwords are not the same", lastToast());
		type(two, R.id.et_reinput, "newpass2");
		two.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> two.isFinishing() && one.isFinishing());
		assertEquals(0, signIn("via_email", "email=lee3@example.com&password=newpass2"));
		// The other account's password is untouched.
		assertEquals(0, signIn("via_email", "email=kim3@example.com&password=secret1"));
	}

	@Test
	public void resetPasswordBySms() throws Exception {
		post("http://stub.example/users", "mobile=13700000001&nick=max3&password=secret1");
		ActivityForgetPassSmsStepOne one = start(ActivityForgetPassSmsStepOne.class, null);
		type(one, R.id.actv_mobile_number, "13700000001");
		one.findViewById(R.id.btn_next).performClick();
		Intent next = waitForStarted(one);
		String code = read("http://stub.example/codes?to=13700000001");

		ActivityForgetPassSmsStepTwo two = start(ActivityForgetPassSmsStepTwo.class, next);
		// An empty code is refused on the screen, so the toast is checked without waiting.
		type(two, R.id.et_verifycode, "");
		type(two, R.id.et_password, "newpass1");
		type(two, R.id.et_reinput, "newpass1");
		two.findViewById(R.id.btn_ok).performClick();
		assertEquals("Enter the 6-digit verification code", lastToast());
		type(two, R.id.et_verifycode, code);
		two.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> two.isFinishing() && one.isFinishing());
		// The old password no longer gets code 0; the server answers 3.
		assertEquals(3, signIn("via_sms", "mobile_number=13700000001&password=secret1"));
		assertEquals(0, signIn("via_sms", "mobile_number=13700000001&password=newpass1"));
	}

	/** A verification code that the signed-in user asks for, as the settings screen does. */
	static String codeFor(String what, int type, String to, String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://rapi.example/" + what + "/verify_code").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "_dblog_sess=" + session);
		c.getOutputStream().write(("verify_type=" + type + "&email=" + to).getBytes("UTF-8"));
		// Reading the reply sends the request and waits for the server's answer, so the code
		// exists before the next line reads it.
		c.getInputStream().close();
		return read("http://stub.example/codes?to=" + to);
	}

	static ResetItemsActivity resetItems(int type, String upper, String middle, String lower) {
		// When middle is null, hint_middle goes in as null and the middle field is left untyped.
		Intent intent = new Intent().putExtra("type", type).putExtra("title", "Task").putExtra("hint_upper", "Code")
				.putExtra("hint_middle", middle == null ? null : "Password").putExtra("hint_lower", "Value");
		ResetItemsActivity screen = start(ResetItemsActivity.class, intent);
		type(screen, R.id.et_upper, upper);
		if (middle != null) type(screen, R.id.et_middle, middle);
		type(screen, R.id.et_lower, lower);
		screen.findViewById(R.id.btn_ok).performClick();
		return screen;
	}

	@Test
	public void resetItemsTasks() throws Exception {
		JSONObject user = new JSONObject(post("http://stub.example/users", "email=ned3@example.com&mobile=13700000002&nick=ned3&password=secret1"));
		post("http://stub.example/users", "mobile=13700000003&nick=oz3&password=secret1");
		// From here the app calls the API as this account.
		app().setStr(R.string.key_user_cookie, "_dblog_sess=" + user.getString("session"));

		// Requested with an empty session, unlike the two later codes.
		String code = codeFor("email", 0, "ned3@example.com", "");
		Activity screen = resetItems(ResetItemsActivity.TYPE_RESET_PASSWORD_VIA_EMAIL, code, "newpass1", "Ned3@example.com");
		waitFor(() -> screen.isFinishing());
		assertEquals("The password is reset", lastToast());
		assertEquals(0, signIn("via_email", "email=ned3@example.com&password=newpass1"));

		code = codeFor("email", 1, "ned3@example.com", user.getString("session"));
		// The second account holds this number, so the change is refused and the screen stays
		// open.
		Activity taken = resetItems(ResetItemsActivity.TYPE_CHANGE_MOBILE_VIA_EMAIL, code, null, "13700000003");
		waitFor(() -> "This mobile number is taken".equals(lastToast()));
		assertFalse(taken.isFinishing());
		// The same code again: the refused attempt did not use it up.
		Activity mobile = resetItems(ResetItemsActivity.TYPE_CHANGE_MOBILE_VIA_EMAIL, code, null, "13700000004");
		waitFor(() -> mobile.isFinishing());
		assertEquals("13700000004", app().getStr(R.string.key_user_mobile_number));
		// The new number signs in with the password set by the first task.
		assertEquals(0, signIn("via_sms", "mobile_number=13700000004&password=newpass1"));

		// The code goes to the new number, which the account's mobile now is.
		code = codeFor("sms", 1, "13700000004", user.getString("session"));
		Activity email = resetItems(ResetItemsActivity.TYPE_BIND_EMAIL, code, null, "ned3b@example.com");
		waitFor(() -> email.isFinishing());
		assertEquals("ned3b@example.com", app().getStr(R.string.key_user_email));
		assertTrue(signIn("via_email", "email=ned3b@example.com&password=newpass1") == 0);
	}
}

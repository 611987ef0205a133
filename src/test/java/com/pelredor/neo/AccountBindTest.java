/*
 * Drives account screens under Robolectric against the test server. One test signs in through a
 * third party and then binds an email and password. The other refreshes the stored token and then
 * has a bad token rejected.
 */
package com.pelredor.neo;

import static com.pelredor.neo.AccountResetTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelredor.neo.Utils.ThirdPartyLogin;
import com.pelredor.neo.utils.TokenManager;

import org.json.JSONObject;
import org.junit.Test;

/** The account screens: bind an email after a third-party sign-in; the token refresh. */
public class AccountBindTest extends AppTestCase {

	@Test
	public void bindEmailAfterThirdPartySignIn() throws Exception {
		// Registers an account that holds the first email tried below, so the bind step refuses
		// it.
		post("http://stub.example/users", "email=pat4@example.com&nick=pat4&password=secret1");
		ActivityLoginEmail login = start(ActivityLoginEmail.class, null);
		// What the sign-in service hands over when the user accepts.
		new ThirdPartyLogin(login).login("wx-4", "weixin", "http://avatar.example/q4.png", "quin4");
		// A third-party sign-in goes straight to the home screen and closes the login screen.
		assertEquals(HomeActivity.class.getName(), waitForStarted(login).getComponent().getClassName());
		waitFor(() -> login.isFinishing());
		assertEquals("weixin", app().getStr(R.string.key_third_party));
		assertEquals("quin4", app().getStr(R.string.key_user_nick_name));

		ActivityBindEmailStepOne one = start(ActivityBindEmailStepOne.class, new Intent().putExtra("bind_type", "third_party"));
		type(one, R.id.actv_email, "pat4@example.com");
		one.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "This email has been bound before".equals(lastToast()));
		// Typed with a capital letter, yet the code is read and the stored email is checked under
		// the lowercase address.
		type(one, R.id.actv_email, "Quin4@example.com");
		one.findViewById(R.id.btn_next).performClick();
		Intent next = waitForStarted(one);
		String code = read("http://stub.example/codes?to=quin4@example.com");

		ActivityBindEmailStepTwo two = start(ActivityBindEmailStepTwo.class, next);
		type(two, R.id.et_verifycode, code);
		type(two, R.id.et_password, "secret4");
		type(two, R.id.et_reinput, "secret4");
		two.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> two.isFinishing() && one.isFinishing());
		assertEquals("quin4@example.com", app().getStr(R.string.key_user_email));
		// Signing in by email with the new password proves that both the bound email and the
		// password reached the server.
		assertEquals(0, signIn("via_email", "email=quin4@example.com&password=secret4"));
	}

	@Test
	public void tokenRefresh() throws Exception {
		JSONObject user = new JSONObject(post("http://stub.example/users", "email=ray4@example.com&nick=ray4&password=secret1"));
		app().setStr(R.string.key_user_token, user.getString("token"));
		ActivityLoginEmail screen = start(ActivityLoginEmail.class, null);
		// A one-slot array lets the callback lambda record the status it is handed.
		int[] status = {0};
		new TokenManager().refreshToken(screen, s -> status[0] = s);
		waitFor(() -> status[0] == TokenManager.VALID_TOKEN);
		String token = app().getStr(R.string.key_user_token);
		assertTrue(!token.isEmpty() && !token.equals(user.getString("token")));
		assertEquals(user.getString("id"), app().getStr(R.string.key_user_uid));
		// The new expiry must lie more than 10 minutes (600000 ms) past now.
		assertTrue(app().getLong(R.string.key_user_expire) > System.currentTimeMillis() + 10 * 60 * 1000);

		app().setStr(R.string.key_user_token, "no-such-token");
		// An expiry of 0 lies in the past, and the token is unknown to the server.
		app().setLong(R.string.key_user_expire, 0);
		// This overload takes no callback; on failure the screen starts LoginActivity and shows
		// the server's message as a toast.
		new TokenManager().refreshToken(screen);
		assertEquals(LoginActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
		assertEquals("invalid token", lastToast());
	}
}

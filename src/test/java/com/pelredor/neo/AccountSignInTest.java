/*
 * Signs in by email, by mobile number and password, and by SMS code against accounts first created
 * on the server, checking both refusals and successes. It then opens the signed-in user's profile.
 * A success is judged by the screen finishing with the home screen started, and by the nick,
 * cookie and sign-in suggestions the app stores.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;

/** The account screens: sign in by email, by mobile number and password, by SMS code. */
public class AccountSignInTest extends AppTestCase {

	/**
	 * Waits for the screen to finish, then checks that the screen it started was the home screen.
	 */
	static void opensHome(Activity screen) throws Exception {
		waitFor(() -> screen.isFinishing());
		assertEquals(HomeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	@Test
	public void signInByEmail() throws Exception {
		post("http://stub.example/users", "email=ann1@example.com&nick=ann1&password=secret1");
		post("http://stub.example/users", "email=bob1@example.com&nick=bob1&password=secret2");
		// Opened first so that the end of the test can check that signing in also finishes the
		// registration screen.
		ActivityRegisterEmailStepOne register = start(ActivityRegisterEmailStepOne.class, null);
		ActivityLoginEmail screen = start(ActivityLoginEmail.class, null);
		// Spaces and capitals are dropped, so the stored suggestion is the trimmed lowercase
		// address.
		type(screen, R.id.actv_email, " Bob1@Example.com ");
		type(screen, R.id.et_password, "secret2");
		screen.findViewById(R.id.sign_in_button).performClick();
		opensHome(screen);
		assertEquals("bob1", app().getStr(R.string.key_user_nick_name));
		assertTrue(app().getStr(R.string.key_user_cookie).startsWith("_dblog_sess="));
		assertEquals("[bob1@example.com]", app().getStrArr(R.string.key_auto_complete_sign_in_emails).toString());
		assertTrue(register.isFinishing());
	}

	@Test
	public void signInByEmailRefusals() throws Exception {
		post("http://stub.example/users", "email=cid1@example.com&nick=cid1&password=secret3");
		ActivityLoginEmail screen = start(ActivityLoginEmail.class, null);
		type(screen, R.id.actv_email, "cid1@example.com");
		// With no password typed, the sign-in is refused on the screen, so the toast is checked
		// without waiting.
		screen.findViewById(R.id.sign_in_button).performClick();
		assertEquals("The password takes 6 to 32 characters, no spaces", lastToast());
		type(screen, R.id.et_password, "secret4");
		screen.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> "Authorization failed".equals(lastToast()));
		// An unknown email with the password left in place gets a different server reply from a
		// wrong password.
		type(screen, R.id.actv_email, "nobody@example.com");
		screen.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> "No such account".equals(lastToast()));
		assertFalse(screen.isFinishing());
		// No refusal started any other screen.
		assertNull(nextStarted(screen));
	}

	@Test
	public void signInByMobileAndPassword() throws Exception {
		post("http://stub.example/users", "mobile=13800000001&nick=dan1&password=secret5");
		post("http://stub.example/users", "mobile=13800000002&nick=eve1&password=secret6");
		ActivityLoginMobilePass screen = start(ActivityLoginMobilePass.class, null);
		type(screen, R.id.actv_mobile_number, "13800000002");
		// This is the other account's password, so the server refuses it.
		type(screen, R.id.et_password, "secret5");
		screen.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> "Authorization failed".equals(lastToast()));
		assertFalse(screen.isFinishing());
		type(screen, R.id.et_password, "secret6");
		screen.findViewById(R.id.sign_in_button).performClick();
		assertEquals(HomeActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
		assertEquals("eve1", app().getStr(R.string.key_user_nick_name));
		assertEquals("13800000002", app().getStr(R.string.key_user_mobile_number));
	}

	@Test
	public void signInBySmsCode() throws Exception {
		post("http://stub.example/users", "mobile=13800000003&nick=fay1&password=secret7");
		ActivityLoginSmsStepOne one = start(ActivityLoginSmsStepOne.class, null);
		type(one, R.id.actv_mobile_number, "13800000009");
		one.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "No such account".equals(lastToast()));
		type(one, R.id.actv_mobile_number, "13800000003");
		one.findViewById(R.id.btn_next).performClick();
		Intent next = waitForStarted(one);
		// The number reaches the second step as the mobile_number extra.
		assertEquals("13800000003", next.getStringExtra("mobile_number"));
		String code = read("http://stub.example/codes?to=13800000003");

		ActivityLoginSmsStepTwo two = start(ActivityLoginSmsStepTwo.class, next);
		TextView timer = two.findViewById(R.id.tv_timer);
		// Accepts either 60s or 59s, since a second may pass before the check.
		waitFor(() -> timer.getText().toString().matches("(60|59)s"));
		// Clicking the timer mid-countdown leaves the server's code for the number unchanged.
		timer.performClick();
		assertEquals(code, read("http://stub.example/codes?to=13800000003"));
		// A code that is surely wrong: 000001 if the real one is 000000, else 000000.
		type(two, R.id.et_verifycode, code.equals("000000") ? "000001" : "000000");
		two.findViewById(R.id.btn_sign_in).performClick();
		waitFor(() -> "Wrong verification code".equals(lastToast()));
		type(two, R.id.et_verifycode, code);
		two.findViewById(R.id.btn_sign_in).performClick();
		opensHome(two);
		assertTrue(one.isFinishing());
		assertTrue(app().getStr(R.string.key_user_cookie).startsWith("_dblog_sess="));
		// Opening the home screen anew shows the stored nick.
		HomeActivity home = start(HomeActivity.class, null);
		assertEquals("fay1", ((TextView) home.findViewById(R.id.tv_nick)).getText().toString());
		assertTrue(app().getInt(R.string.key_user_id) > 0);
	}

	@Test
	public void signedInOwnProfileShowsCoinsAndFavourites() throws Exception {
		// A nick unlikely to clash with earlier runs: a nanoTime ending in 123456789 gives
		// cat56789.
		String nick = "cat" + System.nanoTime() % 100000;
		String session = new org.json.JSONObject(post("http://stub.example/users", "email=" + nick + "@example.com&nick=" + nick + "&password=secret1")).getString("session");
		// pre_id hands out the id that the next created dblog uses.
		int id = (Integer) api(session, "POST", "dblogs/pre_id", "");
		api(session, "POST", "dblogs", "{\"_id\":" + id + ",\"tags\":[\"tea\"]}");
		// Favouriting the dblog makes the profile's favourites count 1.
		api(session, "POST", "favs/dblogs/" + id, "");
		ActivityLoginEmail screen = start(ActivityLoginEmail.class, null);
		type(screen, R.id.actv_email, nick + "@example.com");
		type(screen, R.id.et_password, "secret1");
		screen.findViewById(R.id.sign_in_button).performClick();
		opensHome(screen);
		UserActivity profile = start(UserActivity.class, new Intent(app(), UserActivity.class));
		// The count arrives from the network, so it is polled.
		waitFor(() -> text(profile, R.id.tv_favs_count).equals("1"));
		// The profile's first fragment is a dialog whose info text the next line checks.
		android.support.v4.app.DialogFragment rules = (android.support.v4.app.DialogFragment) profile.getSupportFragmentManager().getFragments().get(0);
		assertEquals("You have 12 coins. Read how coins are earned and spent?", ((TextView) rules.getDialog().findViewById(R.id.info)).getText().toString());
	}
}

/*
 * Walks both two-step registration flows. Each is first refused for an address or number already
 * on the server, then for a taken nick or a wrong code, and then completed. Completion is judged
 * by the home screen opening, the first step finishing and the profile stored in the app's
 * preferences.
 */
package com.pelredor.neo;

import static com.pelredor.neo.AccountSignInTest.opensHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

/** The account screens: register by email, register by SMS. */
public class AccountRegisterTest extends AppTestCase {

	@Test
	public void registerByEmail() throws Exception {
		post("http://stub.example/users", "email=taken2@example.com&nick=taken2&password=secret1");
		ActivityRegisterEmailStepOne one = start(ActivityRegisterEmailStepOne.class, null);
		// Differs from the registered address only in case, yet is refused.
		type(one, R.id.actv_email, "Taken2@example.com");
		one.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "This email is registered already".equals(lastToast()));
		// Spaces and capitals are dropped, so the next step gets the trimmed lowercase address.
		type(one, R.id.actv_email, " Gil2@Example.com ");
		one.findViewById(R.id.btn_next).performClick();
		Intent next = waitForStarted(one);
		assertEquals("gil2@example.com", next.getStringExtra("email"));

		ActivityRegisterEmailStepTwo two = start(ActivityRegisterEmailStepTwo.class, next);
		type(two, R.id.et_nick_name, "taken2");
		type(two, R.id.et_password, "secret2");
		two.findViewById(R.id.btn_register).performClick();
		waitFor(() -> "This nick name is taken".equals(lastToast()));
		type(two, R.id.et_nick_name, "taken2&co"); // another nick than taken2
		two.findViewById(R.id.btn_register).performClick();
		opensHome(two);
		assertTrue(one.isFinishing());
		assertEquals("taken2&co", app().getStr(R.string.key_user_nick_name));
		assertEquals("gil2@example.com", app().getStr(R.string.key_user_email));
		// The stored cookie is the session cookie, with its name included.
		assertTrue(app().getStr(R.string.key_user_cookie).startsWith("_dblog_sess="));
	}

	@Test
	public void registerBySms() throws Exception {
		post("http://stub.example/users", "mobile=13900000001&nick=hal2&password=secret1");
		ActivityRegisterSmsStepOne one = start(ActivityRegisterSmsStepOne.class, null);
		// Seven digits are refused on the spot, so the toast is checked at once with no wait for
		// the network.
		type(one, R.id.actv_mobile_number, "1390000");
		one.findViewById(R.id.btn_next).performClick();
		assertEquals("Enter an 11-digit mobile number", lastToast());
		type(one, R.id.actv_mobile_number, "13900000001");
		one.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "This mobile number is registered already".equals(lastToast()));
		type(one, R.id.actv_mobile_number, "13900000002");
		one.findViewById(R.id.btn_next).performClick();
		Intent next = waitForStarted(one);
		String code = read("http://stub.example/codes?to=13900000002");

		ActivityRegisterSmsStepTwo two = start(ActivityRegisterSmsStepTwo.class, next);
		type(two, R.id.et_nick_name, "ivy2");
		type(two, R.id.et_password, "secret2");
		// Picks a code that is surely wrong: a real 000000 gets 000001, and anything else gets
		// 000000.
		type(two, R.id.et_verifycode, code.equals("000000") ? "000001" : "000000");
		two.findViewById(R.id.btn_register).performClick();
		waitFor(() -> "Wrong verification code".equals(lastToast()));
		// A wrong code leaves the second step open for another try.
		assertFalse(two.isFinishing());
		type(two, R.id.et_verifycode, code);
		two.findViewById(R.id.btn_register).performClick();
		opensHome(two);
		assertTrue(one.isFinishing());
		assertEquals("13900000002", app().getStr(R.string.key_user_mobile_number));
		// The new number becomes the single entry in the mobile sign-in suggestions.
		assertEquals("[13900000002]", app().getStrArr(R.string.key_auto_complete_sign_in_mobile).toString());
	}
}

/*
 * Tests of the launcher's routing. route starts PrefaceActivity, lets 700 ms pass, checks that it
 * finished, and returns the class it started. A first launch leads to the intro and starts
 * UpdateService; a later launch leads to email sign-in. A stored session cookie leads home, and no
 * network leads to the offline list with no service started. The intro's start button leads to
 * sign-in, or home when "islogin" is false.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelredor.neo.Services.UpdateService;

import org.json.JSONObject;
import org.junit.Test;

/** The launcher's route (PrefaceActivity) and the intro that it opens. */
public class StartRouteTest extends AppTestCase {

	/** Launches the launcher; the screen that it opens after its 600 ms. */
	private static String route() throws Exception {
		PrefaceActivity preface = start(PrefaceActivity.class, null);
		// 700 ms covers the launcher's 600 ms delay with some room.
		settle(700);
		assertTrue(preface.isFinishing());
		return nextStarted(preface).getComponent().getClassName();
	}

	@Test
	public void firstLaunchShowsIntroThenSignIn() throws Exception {
		assertEquals(IntroActivity.class.getName(), route());
		assertEquals(UpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// The defaults are written on the first launch only: a later choice stays.
		assertTrue(app().getBool(R.string.preference_key_link_listener));
		app().setBool(R.string.preference_key_link_listener, false);
		// This second launch is not the first one, so the false written just before it must
		// survive.
		assertEquals(ActivityLoginEmail.class.getName(), route());
		assertFalse(app().getBool(R.string.preference_key_link_listener));
	}

	@Test
	public void signedInGoesHome() throws Exception {
		JSONObject user = new JSONObject(post("http://stub.example/users", "email=home@mail.example&password=secret1"));
		// A stored session cookie is what routes this launch home.
		app().setStr(R.string.key_user_cookie, "_dblog_sess=" + user.getString("session"));
		assertEquals(HomeActivity.class.getName(), route());
	}

	@Test
	public void withoutNetworkGoesToOfflineDblogs() throws Exception {
		// With no active network, the app is offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(OfflineDblogsListActivity.class.getName(), route());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void introGoesToSignInOrHome() {
		IntroActivity intro = start(IntroActivity.class, null);
		intro.findViewById(R.id.btn_start).performClick();
		assertEquals(ActivityLoginEmail.class.getName(), nextStarted(intro).getComponent().getClassName());
		// Pressing start also marks the intro as seen.
		assertTrue(app().getBool(R.string.key_init_intro));
		// Browsing without signing in (LoginActivity's "islogin") goes home.
		intro = start(IntroActivity.class, new Intent().putExtra("islogin", false));
		intro.findViewById(R.id.btn_start).performClick();
		assertEquals(HomeActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
	}
}

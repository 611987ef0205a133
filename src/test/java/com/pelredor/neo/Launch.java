package com.pelredor.neo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start (README): starts the stand-in server, launches the launcher
 * PrefaceActivity under Robolectric as the host would, follows its route and prints each screen
 * that it reaches with its visible texts: a first launch, a second one, and then a sign-in as a
 * user goes: an account made on the stand-in as registration would make it, typed into the
 * sign-in screen, which opens the home; from the home's avatar, the own profile. Not a test
 * (surefire runs *Test classes): run it with -Dtest=Launch.
 */
public class Launch extends AppTestCase {

	@Test
	public void launch() throws Exception {
		System.out.println("== First launch");
		follow();
		System.out.println("== Second launch");
		Activity login = follow();
		System.out.println("== Sign in on it");
		post("http://stub.example/users", "email=reader@mail.example&nick=reader&password=secret1");
		type(login, R.id.actv_email, "reader@mail.example");
		type(login, R.id.et_password, "secret1");
		login.findViewById(R.id.sign_in_button).performClick();
		Activity home = open(waitForStarted(login));
		System.out.println("== The home's avatar");
		home.findViewById(R.id.cont_user).performClick();
		open(nextStarted(home));
	}

	/** Launches the launcher, waits for its route and shows the screen that it opens. */
	private static Activity follow() throws Exception {
		Activity preface = Robolectric.buildActivity(PrefaceActivity.class).setup().get();
		print(preface);
		settle(1000);
		return open(nextStarted(preface));
	}

	/** Opens the screen of the intent and shows it once its replies are in. */
	private static Activity open(Intent next) throws Exception {
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		settle(1500);
		print(screen);
		return screen;
	}

	private static void print(Activity activity) {
		System.out.println("[" + activity.getClass().getSimpleName() + "]");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}

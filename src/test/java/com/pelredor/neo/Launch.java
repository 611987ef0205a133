package com.pelredor.neo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelredor.neo.activity.HomeActivity;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Web;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start (README): starts the stand-in server, launches the launcher
 * PrefaceActivity under Robolectric as the host would, follows its route and prints each screen
 * that it reaches with its visible texts: a first launch, a second one, and one with a signed-in
 * account (made on the stand-in and kept as the sign-in keeps it: the session cookie, and the
 * token that the older screens send). Not a test (surefire runs *Test classes): run it with
 * -Dtest=Launch.
 */
public class Launch extends AppTestCase {

	@Test
	public void launch() throws Exception {
		System.out.println("== First launch");
		follow();
		System.out.println("== Second launch");
		follow();
		System.out.println("== Launch with a signed-in account");
		JSONObject user = new JSONObject(post("http://stub.example/users", "email=reader@mail.example&nick=reader&password=secret1"));
		app().setStr(R.string.key_user_cookie, "_dblog_sess=" + user.getString("session"));
		app().setStr(R.string.key_user_token, user.getString("token"));
		Web.getClient().addHeader(Constant.TOKEN, user.getString("token"));
		follow();
	}

	/** Launches the launcher, waits for its route and shows the screen that it opens. */
	private static void follow() throws Exception {
		Activity preface = Robolectric.buildActivity(PrefaceActivity.class).setup().get();
		print(preface);
		settle(1000);
		Intent next = nextStarted(preface);
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		settle(1000);
		print(screen);
		if (screen instanceof HomeActivity) {
			// Robolectric's TabHost starts no screen of a tab: open each as the host would.
			for (String tab : new String[] {"gate", "tag", "mine"}) {
				System.out.println("tab \"" + tab + "\":");
				Intent content = shadowOf(shadowOf(HomeActivity.tabHost).getSpecByTag(tab)).getContentAsIntent();
				print(Robolectric.buildActivity(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content)
						.setup().get());
			}
		}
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

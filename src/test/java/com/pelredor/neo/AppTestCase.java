package com.pelredor.neo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Utils.OfflineDblogManager;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Base of the tests: the app under Robolectric against the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** WebUtils keeps the Context that first asked for it; each test has an Application of its own. */
	@Before
	public void forgetWebUtils() {
		ReflectionHelpers.setStaticField(com.pelredor.neo.Utils.WebUtils.class, "web_util", null);
	}

	/** The shared database and the offline dblogs' store belong to an earlier test's application: each test starts without. */
	@Before
	public void forgetDatabase() {
		DBManager.db = null;
		ReflectionHelpers.setStaticField(OfflineDblogManager.class, "offline_dblog_manager", null);
	}

	/**
	 * WebPageCrawller sets a process-wide StrictMode policy that ends the process on a leaked
	 * cursor, and tests leave their screens' cursors open: each test ends under the lax policy, with
	 * what it leaked finalized then.
	 */
	@org.junit.After
	public void laxStrictMode() {
		android.os.StrictMode.setVmPolicy(android.os.StrictMode.VmPolicy.LAX);
		System.gc();
		System.runFinalization();
	}

	protected static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (network replies arrive on other threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; last toast: " + lastToast());
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for a while, for work that is delayed or comes back from the network. */
	protected static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen that an activity started last, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits until the screen starts another: the Intent it started. */
	protected static Intent waitForStarted(Activity screen) throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(screen)) != null);
		return started[0];
	}

	/** The intent as the system hands it to the screen, once the user picks it among those whose filters take it. */
	protected static Intent resolved(Intent intent, Class<? extends Activity> screen) {
		for (ResolveInfo r : app().getPackageManager().queryIntentActivities(intent, 0))
			if (r.activityInfo.name.equals(screen.getName())) return new Intent(intent).setClassName(r.activityInfo.packageName, r.activityInfo.name);
		throw new AssertionError(screen.getSimpleName() + " is not offered for " + intent);
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Writes a 40x30 JPEG picture to the file; the file. */
	protected static File picture(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** An 8x8 PNG picture in the app's cache, under the name. */
	protected static File png(String name) throws Exception {
		File f = new File(app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Signs in on the older LoginActivity that the intent opens, typing the account and the password secret1: the screen, closed. */
	protected static LoginActivity signInOn(Intent login, String account) throws Exception {
		LoginActivity screen = start(LoginActivity.class, login);
		type(screen, R.id.acc, account);
		type(screen, R.id.pwd, "secret1");
		screen.findViewById(R.id.btn_login).performClick();
		waitFor(screen::isFinishing);
		return screen;
	}

	/** The device is connected to a network of the type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
	protected static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Calls a method of a page's JavaScript bridge, as the page's script would. */
	protected static void callBridge(WebView view, String name, String method, Object... args) throws Exception {
		Object bridge = shadowOf(view).getJavascriptInterface(name);
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Posts a form to a URL of the stand-in server; its reply. */
	protected static String post(String url, String form) throws Exception {
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.getOutputStream().write(form.getBytes("UTF-8"));
		try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** Calls the newer API as a client of the given session would; the "data" of its reply. */
	protected static Object api(String session, String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : "http://rapi.example/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Cookie", "_dblog_sess=" + session);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(s.next()).opt("data");
		}
	}

	/** Reads a URL of the stand-in server, as a test would read what it keeps (its codes). */
	protected static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}

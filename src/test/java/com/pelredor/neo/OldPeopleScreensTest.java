package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.neo.activity.PrtMsgActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** [L] the older people screens: the @-list, the gallery, the profile edit, fans and follows, messages. */
public class OldPeopleScreensTest extends AppTestCase {

	static JSONObject user(String nick) throws Exception {
		return new JSONObject(post("http://stub.example/users", "nick=" + nick + "&password=secret1"));
	}

	static void follow(JSONObject who, JSONObject whom) throws Exception {
		post("http://api.sample.example/relation/focus", "token=" + who.getString("token") + "&isFocus=true&quid=" + whom.getString("id"));
	}

	/** An image uploaded as the older screens do it (multipart "image"); its path on the image host. */
	static String upload(JSONObject user, byte[] image) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://image.example/img/upload?token=" + user.getString("token")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--xx\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.jpg\"\r\n\r\n".getBytes("ISO-8859-1"));
			out.write(image);
			out.write("\r\n--xx--\r\n".getBytes("ISO-8859-1"));
		}
		return new JSONObject(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("img");
	}

	@Test
	public void atListPicksFollowedAndTypedNames() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lAt");
		follow(me, user("lAnna"));
		follow(me, user("lBo"));
		AtListActivity page = start(AtListActivity.class, new Intent());
		ListView l = (ListView) page.findViewById(R.id.atListView);
		waitFor(() -> l.getAdapter().getCount() == 2);
		l.performItemClick(null, 1, 0); // lBo
		l.performItemClick(null, 1, 0); // once only
		EditText input = (EditText) page.findViewById(R.id.atinput);
		input.setText("lCid");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("lBo,lCid,", ((TextView) page.findViewById(R.id.atView)).getText().toString());
		page.finish();
		assertEquals("[\"lBo\",\"lCid\"]", app().getStr(R.string.key_tag_atlist));
	}

	@Test
	public void galleryPagesSavesAndOpensOriginal() throws Exception {
		JSONObject me = OldTagScreensTest.signIn("lPics");
		String[] imgs = {"http://image.example/" + upload(me, new byte[] {1, 2, 3}), "http://image.example/" + upload(me, new byte[] {4, 5})};
		// On Wi-Fi the original can be opened (on mobile data the button is hidden).
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		ImageGalleryActivity page = start(ImageGalleryActivity.class, new Intent().putExtra("imgs", imgs));
		TextView now = (TextView) page.findViewById(R.id.now);
		assertEquals("1/2", now.getText().toString());
		((ViewPager) page.findViewById(R.id.viewer)).setCurrentItem(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2/2", now.getText().toString());
		page.findViewById(R.id.save).performClick();
		waitFor(() -> "Picture saved".equals(lastToast()));
		String name = imgs[1].substring(imgs[1].lastIndexOf('/'));
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "pelredor" + name).length());
		page.findViewById(R.id.origin).performClick();
		assertEquals(imgs[1], nextStarted(page).getStringExtra("image_url"));
	}
}

/*
 * Exercises the home screen that the launcher and sign-in lead to, and the screens it opens. These
 * are the own profile, create, messages and settings, a cover user chosen through a search,
 * another user's favourites, and notifications of a comment, a private message and a follow.
 * Accounts are made by posting to the users endpoint. signInToHome types the same email and
 * password into the email sign-in screen, checks that the started intent targets HomeActivity and
 * starts that screen. click waits past the click guard before each tap and returns the next
 * started intent, and page reads the list of a ViewPager page through its FragmentPagerAdapter.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelredor.neo.Services.UploadOfflineDblogsService;
import com.pelredor.neo.service.ClipboardMonitor;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The newer home and what it leads to: the own profile, cover users, lists, messages, favourites. */
public class HomeTest extends DblogTestCase {

	/** Makes an account as registration would and signs in with it on the sign-in screen: the home that opens. */
	private static HomeActivity signInToHome(ActivityLoginEmail login, String nick) throws Exception {
		// The account gets both an email and a password, so the credentials typed below match it.
		post("http://stub.example/users", "email=" + nick + "@mail.example&nick=" + nick + "&password=secret1");
		type(login, R.id.actv_email, nick + "@mail.example");
		type(login, R.id.et_password, "secret1");
		login.findViewById(R.id.sign_in_button).performClick();
		Intent home = waitForStarted(login);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return start(HomeActivity.class, home);
	}

	static HomeActivity signInToHome(String nick) throws Exception {
		// Starts a new email sign-in screen first; FontSizeAndClipboardTest uses this overload.
		return signInToHome(start(ActivityLoginEmail.class, null), nick);
	}

	/** The list of a screen's page. */
	private static RecyclerView page(Activity screen, int position) {
		FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) screen.findViewById(R.id.container)).getAdapter();
		// Calls getView on what getItem returns, so it needs that fragment's view to exist
		// already.
		return pages.getItem(position).getView().findViewById(R.id.list);
	}

	private static Intent click(Activity screen, android.view.View view) throws Exception {
		Thread.sleep(510); // BaseActivity.isValidClick takes a click after 500 ms.
		view.performClick();
		// Returns the intent that the click started, for the caller to check or start.
		return nextStarted(screen);
	}

	@Test
	public void launcherSignInLandsOnHomeThatLeadsToTheNewerScreens() throws Exception {
		// A public dblog and an article, both tagged harbour, give the recommended and articles
		// pages something to list.
		publish(otherUser("harbour_writer").getString("session"), "harbour", false);
		post("http://stub.example/articles", "title=Harbours&site_name=news.example&url=http://news.example/harbours&tags=harbour");
		Activity preface = start(PrefaceActivity.class, null);
		settle(1000);
		// The first launch leads to the intro, and the second leads to the sign-in screen, whose
		// intent starts ActivityLoginEmail.
		assertEquals(IntroActivity.class.getName(), nextStarted(preface).getComponent().getClassName());
		preface = start(PrefaceActivity.class, null);
		settle(1000);
		Intent login = nextStarted(preface);
		HomeActivity home = signInToHome(start(ActivityLoginEmail.class, login), "kim");
		assertEquals("kim", text(home, R.id.tv_nick));
		List<String> services = new ArrayList<>();
		// Drains every started service intent, since the order of the two starts is not checked.
		for (Intent s; (s = shadowOf(app()).getNextStartedService()) != null; ) services.add(s.getComponent().getClassName());
		assertTrue(services.contains(ClipboardMonitor.class.getName()));
		assertTrue(services.contains(UploadOfflineDblogsService.class.getName()));
		RecyclerView recommended = page(home, 0);
		waitFor(() -> recommended.getAdapter().getItemCount() > 0);
		((TabLayout) home.findViewById(R.id.tab)).getTabAt(1).select();
		RecyclerView articles = page(home, 1);
		waitFor(() -> articles.getAdapter().getItemCount() > 0);

		Intent own = click(home, home.findViewById(R.id.cont_user));
		assertEquals(UserActivity.class.getName(), own.getComponent().getClassName());
		// The own profile is opened with no user_id extra.
		assertFalse(own.hasExtra("user_id"));
		assertEquals(CreateDblogActivity.class.getName(), click(home, home.findViewById(R.id.tv_create)).getComponent().getClassName());
		assertEquals(MessagesActivity.class.getName(), click(home, home.findViewById(R.id.tv_messages)).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), click(home, home.findViewById(R.id.tv_settings)).getComponent().getClassName());
	}

	@Test
	public void coverUserAddedThroughSelectBrainShowsAndOpensTheirProfile() throws Exception {
		JSONObject cover = otherUser("cover_brain");
		HomeActivity home = signInToHome("lee");
		ViewGroup covers = home.findViewById(R.id.cont_cover_users);
		// Tapping cover slot 1 opens the brain selection with that slot as position.
		Intent select = click(home, covers.getChildAt(1));
		assertEquals(1, select.getIntExtra("position", -1));
		SelectBrainActivity brains = start(SelectBrainActivity.class, select);
		type(brains, R.id.et_search, "cover_brain");
		brains.findViewById(R.id.tv_search).performClick();
		// The search results sit in a list inside select_dialog.
		RecyclerView found = brains.findViewById(R.id.select_dialog).findViewById(R.id.list);
		waitFor(() -> found.getAdapter().getItemCount() == 1);
		// The row's action button chooses the user for the slot, and the selection screen then
		// closes.
		found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_action).performClick();
		waitFor(brains::isFinishing);
		// The home's slot 1 then shows the chosen nick, and tapping it opens that user's profile
		// by id.
		waitFor(() -> "cover_brain".equals(((TextView) covers.getChildAt(1)).getText().toString()));
		assertEquals(cover.getInt("id"), click(home, covers.getChildAt(1)).getIntExtra("user_id", -1));
		// Slot 0 still has no user, so tapping it opens the selection again.
		assertEquals(SelectBrainActivity.class.getName(), click(home, covers.getChildAt(0)).getComponent().getClassName());
	}

	@Test
	public void someonesFavouritesAreTheirs() throws Exception {
		JSONObject ned = otherUser("ned_faves");
		// Both dblogs are ned's; ned favourites garden and max favourites kitchen, so ned's
		// favourites list holds only garden.
		int theirs = publish(ned.getString("session"), "garden", false);
		int mine = publish(ned.getString("session"), "kitchen", false);
		api(ned.getString("session"), "POST", "favs/dblogs/" + theirs, null);
		signInToHome("max");
		// max's session is the stored cookie with its name prefix cut off.
		api(app().getStr(R.string.key_user_cookie).replace("_dblog_sess=", ""), "POST", "favs/dblogs/" + mine, null);
		UserActivity profile = start(UserActivity.class, new Intent().putExtra("user_id", ned.getInt("id")));
		// The profile must have loaded before its favourites entry is clicked.
		waitFor(() -> "ned_faves".equals(text(profile, R.id.tv_title)));
		Intent favs = click(profile, profile.findViewById(R.id.cont_favs));
		FavsActivity screen = start(FavsActivity.class, favs);
		RecyclerView list = page(screen, 0);
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		// The pause lets row 0 be bound before its view holder is read.
		settle(200);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals(theirs, nextStarted(screen).getIntExtra("dblog_id", -1));
	}

	@Test
	public void notifyOfACommentAPrivateMessageOrAFollowNamesThePersonAndOpensItsPage() throws Exception {
		JSONObject pat = otherUser("pat_notes");
		HomeActivity home = signInToHome("quinn");
		// quinn publishes through his own session, so pat's comment lands on quinn's dblog.
		int dblog = publish(app().getStr(R.string.key_user_cookie).replace("_dblog_sess=", ""), "river", false);
		api(pat.getString("session"), "POST", "comments/dblogs/" + dblog, "{\"content\":\"lovely\"}");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The comment's notification opens the messages screen on page 0.
		Intent page = notified(home, nm, "New dblog messages", "pat_notes commented on your dblog");
		assertEquals(0, page.getIntExtra("fragment_type", -1));
		MessagesActivity messages = start(MessagesActivity.class, page);
		RecyclerView dblog_messages = page(messages, 0);
		waitFor(() -> dblog_messages.getAdapter().getItemCount() == 1);

		// The private message body names quinn through recipt_id, the key as spelled here.
		api(pat.getString("session"), "POST", "private_msgs", "{\"recipt_id\":" + app().getInt(R.string.key_user_id) + ",\"content\":\"hello\"}");
		page = notified(home, nm, "New private message", "pat_notes sent you a private message");
		assertEquals(1, page.getIntExtra("fragment_type", -1));
		messages = start(MessagesActivity.class, page);
		// The private message notification opens the messages screen already turned to page 1.
		assertEquals(1, ((ViewPager) messages.findViewById(R.id.container)).getCurrentItem());
		RecyclerView sms = page(messages, 1);
		waitFor(() -> sms.getAdapter().getItemCount() == 1);

		// The follow body is a JSON array of user ids.
		api(pat.getString("session"), "POST", "relations/follows", "[" + app().getInt(R.string.key_user_id) + "]");
		BrainsActivity brains = start(BrainsActivity.class, notified(home, nm, "New followers", "pat_notes followed you"));
		// The tab of the current page reads My followers.
		assertEquals("My followers", ((TabLayout) brains.findViewById(R.id.tab)).getTabAt(((ViewPager) brains.findViewById(R.id.container)).getCurrentItem()).getText().toString());
	}

	/** Reloads the home's cover users, whose reply brings what the user is yet to be told, as a notification with that title and text: the page that it opens. */
	private static Intent notified(HomeActivity home, NotificationManager nm, String title, String text) throws Exception {
		// cancelAll clears earlier notifications, so the single one waited for below is the new
		// one.
		nm.cancelAll();
		// The broadcast with type 0 is what triggers the reload.
		home.sendBroadcast(new Intent("com.pelredor.neo.HomeActivity.broadcast").putExtra("type", 0));
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The first intent saved in the notification's PendingIntent is the page that it opens.
		return shadowOf(n.contentIntent).getSavedIntents()[0];
	}
}

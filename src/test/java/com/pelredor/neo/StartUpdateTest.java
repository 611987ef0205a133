/*
 * Tests of the update check against the server's release record, which the test posts to the
 * release endpoint. The @After method resets that record to version 74, and with it the checks
 * report no newer version. AutoUpdate.checkNewVer shows a prompt unless its "updateMode" box is
 * unticked. HomeActivity.getNewVerInfo shows an UpdateDialog. UpdateService shows the force-update
 * tip and copies selectors from the server into the local selectors table, skipping any that lack
 * a field.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Services.UpdateService;
import com.pelredor.neo.dialog.UpdateDialog;
import com.pelredor.neo.utils.AutoUpdate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The update check: AutoUpdate's prompt, the settings' UpdateDialog and UpdateService. */
public class StartUpdateTest extends AppTestCase {

	@After
	public void restoreRelease() throws Exception {
		// Resetting the release to version 74 gives each test the same starting release.
		post("http://stub.example/release", "ver=74&vern=v5.0.26&url=http://static.example/neo.apk&info=");
	}

	@Test
	public void autoUpdatePromptsForANewerRelease() throws Exception {
		Activity activity = start(Activity.class, null);
		AutoUpdate.checkNewVer(true, activity);
		// With release 74, the call with true toasts that the app is the newest version.
		waitFor(() -> getString(R.string.feedback_newest_version).equals(lastToast()));
		post("http://stub.example/release", "ver=75&vern=v5.0.27&url=http://static.example/neo-75.apk&info=Faster+sync");
		AutoUpdate.checkNewVer(false, activity);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt text joins the version name and the release info: "pelredor v5.0.27 is
		// out.\nFaster sync".
		assertEquals("pelredor v5.0.27 is out.\nFaster sync", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		// The positive button starts a screen whose data is the release's apk address.
		assertEquals("http://static.example/neo-75.apk", shadowOf(app()).getNextStartedActivity().getDataString());
		// Unticking "look by itself" stops the checks that the app makes.
		((CheckBox) dialog.findViewById(R.id.updateMode)).setChecked(false);
		// Resetting the dialog record means a dialog found after the next check can only be a new
		// one.
		ShadowAlertDialog.reset();
		AutoUpdate.checkNewVer(false, activity);
		settle(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingsCheckShowsTheUpdateDialog() throws Exception {
		Activity activity = start(Activity.class, null);
		HomeActivity.getNewVerInfo(activity);
		// With release 74, getNewVerInfo toasts that there is no new version, and with 76 it opens
		// an UpdateDialog.
		waitFor(() -> getString(R.string.tip_no_newver).equals(lastToast()));
		post("http://stub.example/release", "ver=76&vern=v5.0.28&url=http://static.example/neo-76.apk&info=New+map");
		HomeActivity.getNewVerInfo(activity);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
		assertEquals("pelredor v5.0.28 is out.\nNew map", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
		dialog.findViewById(R.id.btn_immediately).performClick();
		assertEquals("http://static.example/neo-76.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		// Pressing update now opens the apk address and closes the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateServiceTellsOldVersionsToUpdateAndKeepsTheSelectors() throws Exception {
		// With old_max_ver=75 on the release, the service shows the force-update tip.
		post("http://stub.example/release", "ver=80&vern=v5.1.0&url=http://static.example/neo-80.apk&info=&old_max_ver=75");
		// Fields are stored in columns: _id as site_id 7, site as site_name, link_pattern as is,
		// keep_title "no" as -1, and priority 2.
		post("http://stub.example/selectors", "_id=7&site=notes&link_pattern=notes.example/n/&keep_title=no&priority=2");
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		waitFor(() -> getString(R.string.tip_force_update).equals(lastToast()));
		waitFor(() -> {
			try (Cursor c = DBManager.getInstance(app()).getmDB().rawQuery(
					"SELECT site_name, link_pattern, is_keep_title, priority FROM selectors WHERE site_id = 7", null)) {
				return c.moveToFirst() && c.getString(0).equals("notes") && c.getString(1).equals("notes.example/n/")
						&& c.getInt(2) == -1 && c.getInt(3) == 2;
			}
		});
		// A selector that lacks a field is not taken, and the stored ones stay until a whole list comes.
		post("http://stub.example/selectors", "_id=3&site=short&omit=img_src");
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		settle(1500);
		// The selector with a field left out is not stored, so the table still holds only "notes".
		assertEquals("[notes]", sites().toString());
		post("http://stub.example/selectors", "_id=3&site=whole");
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		// Names come back in site_id order, 3 before 7, so the whole selector is listed before
		// "notes".
		waitFor(() -> sites().toString().equals("[whole, notes]"));
	}

	private static List<String> sites() {
		List<String> sites = new ArrayList<>();
		// Only ids 3 and 7 are read, in site_id order, so the result is a fixed-order list of the
		// two test selectors.
		try (Cursor c = DBManager.getInstance(app()).getmDB().rawQuery("SELECT site_name FROM selectors WHERE site_id IN (3, 7) ORDER BY site_id", null)) {
			while (c.moveToNext()) sites.add(c.getString(0));
		}
		return sites;
	}

	private static String getString(int id) {
		// A short form of app().getString for the tip and feedback strings.
		return app().getString(id);
	}
}

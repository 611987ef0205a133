/*
 * Shows UpdateDialog on a bare Robolectric activity, checks that its info text is the given notes,
 * and checks that the never-remind button closes it and sets key_update_noremind in MyApp.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pelredor.neo.dialog.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

	@Test
	public void neverRemindIsKept() {
		// setup() takes the activity through create, start and resume, so the dialog has a shown
		// window to attach to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UpdateDialog dialog = new UpdateDialog(activity, "v5.0.27", "what is new", "http://static.example/neo.apk");
		dialog.show();
		assertEquals("what is new", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
		dialog.findViewById(R.id.btn_neverremind).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(((MyApp) activity.getApplication()).getBool(R.string.key_update_noremind));
	}
}

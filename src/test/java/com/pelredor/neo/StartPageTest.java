/*
 * Tests of the older start page. With no stored account it shows its lower part with sign-in and
 * register, and it marks the start-page help as read after its intro slides. With a stored account
 * and local password it asks for the password in a dialog, and a wrong one gets a toast while the
 * dialog stays open.
 */
package com.pelredor.neo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pelredor.neo.activity.LoginActivity;
import com.pelredor.neo.activity.RegisterActivity;
import com.pelredor.neo.activity.StartActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The older start page (activity.StartActivity), where logging out of home leads. */
public class StartPageTest extends AppTestCase {

	@Test
	public void withoutAccountOffersSignInAndRegister() throws Exception {
		StartActivity page = start(StartActivity.class, null);
		assertEquals(View.VISIBLE, page.findViewById(R.id.downPart).getVisibility());
		settle(1100); // the intro beneath slides open once, as help
		assertTrue(app().getSpBoolean(R.string.key_read_help_start_page));
		page.findViewById(R.id.btn_login).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());
		page.findViewById(R.id.btn_register).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted(page).getComponent().getClassName());
	}

	@Test
	public void wrongLocalPasswordIsRefused() {
		// The stored local password "4321" differs from the "1234" typed below.
		app().setSpString(R.string.key_current_ac, "kept@mail.example");
		app().setSpString(R.string.key_user_local_pass, "4321");
		start(StartActivity.class, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.inputTxt)).setText("1234");
		dialog.findViewById(R.id.btn_ok).performClick();
		// Idling the main looper lets the toast be posted before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app().getString(R.string.feedback_fail_fillin_local_pass), lastToast());
		assertTrue(dialog.isShowing());
	}
}

package com.pelredor.neo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;


/**
 * The intro of the app, shown once: on the first start without a signed-in user (PrefaceActivity)
 * and before the home screen on the first sign-in or registration (LoginActivity,
 * RegisterExtraActivity), which show it while key_init_intro is unset. Its start button marks the
 * intro read and goes on to the home screen for a signed-in user or one who browses without
 * signing in (LoginActivity's "islogin" extra), else to the sign-in screen.
 */
public class IntroActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		findViewById(R.id.btn_start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_start) {
			app.setBool(R.string.key_init_intro, true);
			app.setBool(R.string.key_hase_read_intro, true);
			// The newer screens keep the session cookie, the older ones the token.
			boolean is_signed_in = !app.getStr(R.string.key_user_cookie).equals("")
					|| !app.getStr(R.string.key_user_token).equals("");
			boolean is_home = is_signed_in || getIntent().hasExtra("islogin");
			startActivity(new Intent(this, is_home ? HomeActivity.class : ActivityLoginEmail.class));
			finish();
		}
	}
}

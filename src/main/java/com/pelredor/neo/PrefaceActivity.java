/*
 * Fullscreen launch screen that draws the logo, sets default preferences once, and starts the
 * update service when a network is available. After a delay of 600 ms, the handler routes the user
 * to the next activity. The logo stays on screen for that time.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelredor.neo.Services.UpdateService;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebUtils;

public class PrefaceActivity extends BaseActivity {

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_preface);

        RelativeLayout svg_cont = (RelativeLayout) findViewById(R.id.logosvg);

        ImageView iv = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] size = Utils.getScreenSize(this);
        // The logo is two thirds of the screen width, and its height keeps the 600:228 ratio. For
        // example, a 1080 px screen gives a width of 720 and a height of 720*228/600 = 273 after
        // integer truncation.
        params.width = (int) (size[0] * 0.667f);
        params.height = params.width * 228 / 600;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        iv.setLayoutParams(params);

        Utils.parseSvg(R.raw.preface_center, iv, this);
        svg_cont.addView(iv);

        /**
         * set preference default values here
         */
        if (!app.getBool(R.string.key_set_default_as_true_for_preferences)) {
            // The guard flag is set along with the defaults, so they are written only on the first
            // launch and never overwrite later choices.
            app.setBool(R.string.key_set_default_as_true_for_preferences, true);
            app.setBool(R.string.preference_key_auto_send_via_wifi, true);
            app.setBool(R.string.preference_key_link_listener, true);
            app.setBool(R.string.preference_key_text_listener, true);
            app.setBool(R.string.preference_key_css_keeper, true);
        }

        if (WebUtils.isNetworkAvailable(this)) {
            // start update service
            Intent intent = new Intent(this, UpdateService.class);
            startService(intent);
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // The network is checked again at routing time; with no connection the
                        // user goes straight to the offline dblog list.
                        if (!WebUtils.isNetworkAvailable(PrefaceActivity.this)) {
                            PrefaceActivity.this.startActivity(new Intent(PrefaceActivity.this, OfflineDblogsListActivity.class));
                            PrefaceActivity.this.finish();
                            return;
                        }
                        // An empty stored cookie means the user is not signed in. The first such
                        // run shows the intro and marks it read, and later runs go to login. The
                        // else below pairs with this outer if and sends signed-in users home.
                        if (PrefaceActivity.this.app.getStr(R.string.key_user_cookie).equals(""))
                            if (!PrefaceActivity.this.app.getBool(R.string.key_hase_read_intro)) {
                                PrefaceActivity.this.app.setBool(R.string.key_hase_read_intro, true);
                                Intent intent = new Intent(PrefaceActivity.this, IntroActivity.class);
                                PrefaceActivity.this.startActivity(intent);
                            } else
                                PrefaceActivity.this.startActivity(new Intent(PrefaceActivity.this, ActivityLoginEmail.class));
                        else
                            PrefaceActivity.this.startActivity(new Intent(PrefaceActivity.this, HomeActivity.class));
                        // Finishing on every route keeps this screen out of the back stack.
                        PrefaceActivity.this.finish();
                        break;
                }
            }

        };

        handler.sendEmptyMessageDelayed(0, 600);
    }
}

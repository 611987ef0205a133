package com.pelredor.neo;

import android.os.Bundle;

import com.pelredor.neo.Fragments.ChatFragment;

/**
 * Private messages with one user, whose id comes in the int extra "user_id": hosts a
 * ChatFragment of type TYPE_CHAT for that user.
 */
public class ChatActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		showUpButton().setTitle(R.string.page_title_sms);

		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			ChatFragment chat_fragment = new ChatFragment();
			Bundle args = new Bundle();
			args.putInt("fragment_type", ChatFragment.TYPE_CHAT);
			args.putInt("user_id", getIntent().getIntExtra("user_id", -1));
			chat_fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, chat_fragment, "chat_fragment")
					.commit();
		}
	}
}

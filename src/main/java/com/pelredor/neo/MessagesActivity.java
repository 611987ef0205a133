package com.pelredor.neo;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelredor.neo.Fragments.DblogMessagesFragment;
import com.pelredor.neo.Fragments.SmsMessagesFragment;

/**
 * The messages: the dblog messages (DblogMessagesFragment) and the private messages
 * (SmsMessagesFragment), one page each; the int extra "fragment_type" opens page 0 or 1.
 */
public class MessagesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pages);
		String[] titles = getResources().getStringArray(R.array.messages);
		showUpButton().setTitle(titles[0]);

		showPages(new Fragment[] {page(new DblogMessagesFragment(), DblogMessagesFragment.TYPE_DBLOG_MESSAGE),
				page(new SmsMessagesFragment(), SmsMessagesFragment.TYPE_SMS)}, titles, getIntent().getIntExtra("fragment_type", 0));
	}
}

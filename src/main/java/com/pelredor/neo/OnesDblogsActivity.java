package com.pelredor.neo;

import android.os.Bundle;

import com.pelredor.neo.Fragments.DblogsListFragment;

/**
 * One user's dblogs: hosts a DblogsListFragment. The int extra "user_id" names the user; without
 * it, or with the signed-in user's id, the list is the signed-in user's own dblogs.
 */
public class OnesDblogsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ones_dblogs);

		int user_id = getIntent().getIntExtra("user_id", -1);
		boolean is_me = user_id == -1 || user_id == app.getInt(R.string.key_user_id);
		showUpButton().setTitle(is_me ? R.string.my_dblogs : R.string.title_activity_ta_dblogs);

		if (savedInstanceState == null) {
			DblogsListFragment list_fragment = new DblogsListFragment();
			Bundle args = new Bundle();
			if (is_me) {
				args.putInt("fragment_type", DblogsListFragment.TYPE_MY_DBLOGS);
			} else {
				args.putInt("fragment_type", DblogsListFragment.TYPE_ONES_DBLOGS);
				args.putInt("user_id", user_id);
			}
			list_fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, list_fragment, "dblogs_fragment")
					.commit();
		}
	}
}

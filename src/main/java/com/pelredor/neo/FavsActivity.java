package com.pelredor.neo;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelredor.neo.Fragments.ArticlesListFragment;
import com.pelredor.neo.Fragments.DblogsListFragment;

/**
 * The favourite dblogs and articles, a page each, of the user in the int extra "user_id", or of
 * the signed-in user without it.
 */
public class FavsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pages);
		int user_id = getIntent().getIntExtra("user_id", app.getInt(R.string.key_user_id));
		showUpButton().setTitle(user_id == app.getInt(R.string.key_user_id) ? R.string.my_favs : R.string.his_favs);

		Fragment[] pages = {page(new DblogsListFragment(), DblogsListFragment.TYPE_FAVS_DBLOGS),
				page(new ArticlesListFragment(), ArticlesListFragment.TYPE_FAV)};
		for (Fragment f : pages) f.getArguments().putInt("user_id", user_id);
		showPages(pages, getResources().getStringArray(R.array.tabs_dblogs_and_articles), 0);
	}
}

package com.pelredor.neo;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The product's help pages. The int extra "type" picks one: 203 the coins rules, 207 the ranks
 * rules; without it the page introduces the product.
 */
public class ProdIntroActivity extends BaseActivity {

	private static final int TYPE_COINS = 203;
	private static final int TYPE_RANKS = 207;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prod_intro);

		int title, intro;
		switch (getIntent().getIntExtra("type", 0)) {
			case TYPE_COINS:
				title = R.string.preference_title_coins_intro;
				intro = R.string.info_prod_intro_coins;
				break;
			case TYPE_RANKS:
				title = R.string.preference_title_ranks_intro;
				intro = R.string.info_prod_intro_ranks;
				break;
			default:
				title = R.string.page_title_prod_intro;
				intro = R.string.info_prod_intro_product;
				break;
		}
		showUpButton().setTitle(title);
		((TextView) findViewById(R.id.tv_intro)).setText(intro);
	}
}

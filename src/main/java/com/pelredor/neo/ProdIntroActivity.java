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
		showUpButton();

		TextView tv_intro = (TextView) findViewById(R.id.tv_intro);
		switch (getIntent().getIntExtra("type", 0)) {
			case TYPE_COINS:
				getSupportActionBar().setTitle(R.string.preference_title_coins_intro);
				tv_intro.setText(R.string.info_prod_intro_coins);
				break;
			case TYPE_RANKS:
				getSupportActionBar().setTitle(R.string.preference_title_ranks_intro);
				tv_intro.setText(R.string.info_prod_intro_ranks);
				break;
			default:
				getSupportActionBar().setTitle(R.string.page_title_prod_intro);
				tv_intro.setText(R.string.info_prod_intro_product);
				break;
		}
	}
}

/*
 * Activity that sets the inherited showConfirmWin flag after BaseActivity's creation runs.
 */
package com.pelredor.neo.activity;

import android.os.Bundle;

public class TempActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showConfirmWin = true;
	}

}

/*
 * Shows update notes with three choices: open the given address in a viewer activity, remind
 * later, or never remind. Only "never" writes state, a true flag in the app settings under
 * key_update_noremind. Every choice closes the dialog.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView tvinfo;
	private String info, url;

	public UpdateDialog(Context context, String title, String info, String url) {
		// Theme 0 lets Dialog fall back to the context's default dialog theme.
		super(context, 0);
		setTitle(title);
		this.info = info;
		this.url = url;
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.d_update);
		tvinfo = (TextView) findViewById(R.id.info);
		findViewById(R.id.btn_immediately).setOnClickListener(this);
		findViewById(R.id.btn_nextremind).setOnClickListener(this);
		findViewById(R.id.btn_neverremind).setOnClickListener(this);
		tvinfo.setText(info);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_immediately) {
			// The url is parsed as given, and whatever activity handles VIEW for it is started.
			Intent it = new Intent("android.intent.action.VIEW", Uri.parse(url));
			getContext().startActivity(it);
		} else if (v.getId() == R.id.btn_neverremind) {
			((MyApp) getContext().getApplicationContext()).setBool(R.string.key_update_noremind,
					true);
		}
		dismiss();
	}

}

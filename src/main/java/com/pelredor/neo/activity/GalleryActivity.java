/*
 * Shows the image URLs passed in the "urls" extra as a swipeable ViewFlow through GalleryAdapter,
 * and opens a tapped image in ImageWebviewActivity. The launching intent must carry that string
 * array, since onCreate reads its length before anything else.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelredor.neo.ImageWebviewActivity;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.GalleryAdapter;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.view.ViewFlow;

public class GalleryActivity extends BaseEndActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = "GalleryActivity";
	String[] urls;
	ViewFlow viewflow;
	GalleryAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_gallery);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		urls = b.getStringArray("urls");
		MLog.i(TAG, "url length=" + urls.length);
		// The adapter is built before setView, which hands it to the ViewFlow.
		adapter = new GalleryAdapter(this, urls);
		setView();
	}

	private void setView() {
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		TextView rightBtn = (TextView)findViewById(R.id.btn_right_text);
		rightBtn.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.page_title_gallery));
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		viewflow = (ViewFlow) findViewById(R.id.viewflow);
		viewflow.setAdapter(adapter);

		viewflow.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this,ImageWebviewActivity.class);
		Bundle b = new Bundle();
		String url = urls[position];
		// Swaps the "/640/" path segment for "/ori/": for example, ".../640/a.jpg" becomes
		// ".../ori/a.jpg". URLs without that segment pass through unchanged.
		b.putString("image_url", url.replace("/640/", "/ori/"));
		i.putExtras(b);
		startActivity(i);
	}
	
}

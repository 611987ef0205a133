/*
 * Shows a cyclic wheel of font sizes 12 to 32 with the size stored in the app settings
 * preselected. On OK it writes the chosen size back to those settings and passes it to the
 * listener. Wheel index and size differ by 12 in both directions, so the range and both offsets
 * must change together.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.wheel.WheelView;
import com.pelredor.neo.wheel.adapters.NumericWheelAdapter;

public class FontSizeDialog extends Dialog implements android.view.View.OnClickListener {

	private WheelView sizeView;
	private SizeSelectListener listener;
	private MyApp app;

	public interface SizeSelectListener {
		public void fontSizeChange(int size);
	}

	public FontSizeDialog(Context context,
			SizeSelectListener selectyear) {
		super(context);
		setCanceledOnTouchOutside(true);
		setTitle(R.string.tip_fontsize);

		listener = selectyear;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.d_fontsize);

		sizeView = (WheelView) findViewById(R.id.fsize);
		// Index 0 stands for size 12 and index 20 for size 32; onClick adds the 12 back.
		NumericWheelAdapter minAdapter = new NumericWheelAdapter(getContext(),
				12, 32);
		minAdapter.setItemResource(R.layout.wheel_text_item);
		minAdapter.setItemTextResource(R.id.text);
		sizeView.setVisibleItems(3);
		sizeView.setViewAdapter(minAdapter);
		sizeView.setCyclic(true);

		app = ((MyApp) getContext().getApplicationContext());
		int s = app.getInt(R.string.key_fontsize);
		// A stored value below 12, such as an unset 0, falls back to 16, which is wheel index 4.
		s = s < 12 ? 16 : s;
		sizeView.setCurrentItem(s - 12);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Cancel, or any other clicked view, only dismisses; the settings and the listener are
		// touched only for OK.
		if (v.getId() == R.id.ok) {
			int cm = sizeView.getCurrentItem() + 12;
			app.setInt(R.string.key_fontsize, cm);
			listener.fontSizeChange(cm);
		}
		dismiss();
	}

}

package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelredor.neo.R;

/**
 * Asks where a new image comes from. The choice goes to the handler as what 1000 with arg1 1001
 * for the camera or 1002 for the gallery; cancel only closes the dialog.
 */
public class ImageAddDialog extends Dialog implements View.OnClickListener {

	private static final int MSG_IMAGE_SOURCE = 1000;
	private static final int SOURCE_CAMERA = 1001;
	private static final int SOURCE_ALBUM = 1002;

	private Handler handler;

	public ImageAddDialog(Context context, int theme, Handler handler) {
		super(context, theme);
		this.handler = handler;

		setContentView(R.layout.dialog_image_add);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		findViewById(R.id.btn_camera).setOnClickListener(this);
		findViewById(R.id.btn_album).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_camera:
			sendChoice(SOURCE_CAMERA);
			break;
		case R.id.btn_album:
			sendChoice(SOURCE_ALBUM);
			break;
		case R.id.btn_cancel:
			dismiss();
			break;
		}
	}

	private void sendChoice(int source) {
		Message msg = new Message();
		msg.what = MSG_IMAGE_SOURCE;
		msg.arg1 = source;
		handler.sendMessage(msg);
	}
}

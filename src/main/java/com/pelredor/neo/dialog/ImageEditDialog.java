/*
 * Lets the user rotate, delete or replace one image and reports each choice to a Handler by
 * message code: 100 for delete, 101 for replace, and 102 on back, with the final angle under
 * "angle". The rotation is kept only on the image view, so the angle sent on back is whatever the
 * view holds after any turns.
 */
package com.pelredor.neo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelredor.neo.R;
import com.pelredor.neo.view.MyImageView;

/**
 * Dialog for image modification
 * 
 */
public class ImageEditDialog extends Dialog implements View.OnClickListener {
	
	public static final String TAG = "ImageEditDialog";
	Handler handler;
	MyImageView img_show;
	
	public ImageEditDialog(Context ctx, Handler handler) {
		super(ctx, R.style.Dialog2);
		this.handler = handler;
	}
	
	/**
	 * The image view is found in onCreate, so this method must run after the dialog has been
	 * shown.
	 */
	public void setImageData(String originFile, int angle) {
		img_show.setImageURI(Uri.parse(originFile) );
		img_show.setRotate(angle);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_imgedit);

		// button operation
		findViewById(R.id.btn_rotate_left).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
		findViewById(R.id.btn_replace).setOnClickListener(this);
		
		img_show = (MyImageView) findViewById(R.id.img_orgin);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_rotate_left:
			rotateImg(true);
			break;
		case R.id.btn_rotate_right:
			rotateImg(false);
			break;
		case R.id.btn_delete:
			delImg();
			break;
		case R.id.btn_replace:
			replaceImg();
			break;
		}
	}

	private void delImg() {
		img_show.setImageBitmap(null);
		
		Message msg = new Message();
		msg.what = 100;
		handler.sendMessage(msg);
	}

	private void replaceImg() {
		img_show.setImageBitmap(null);
		
		Message msg = new Message();
		msg.what = 101;
		handler.sendMessage(msg);
	}

	private void rotateImg(boolean isLeft) {
		float angle = img_show.getRotate();
		// Left adds 270 and right adds 90, modulo 360, which keeps a non-negative angle within
		// whole quarter turns: 90 turned left gives 0, and 270 turned right gives 0.
		if (isLeft)
			angle = (270 + angle) % 360;
		else
			angle = (90 + angle) % 360;
		
		img_show.setRotate(angle);

	}
	
	@Override
	public void onBackPressed() {
		Message msg = new Message();
		msg.what = 102;
		
		Bundle data = new Bundle();
		data.putFloat("angle", img_show.getRotate());
		msg.setData(data);
		
		handler.sendMessage(msg);
		// The message is sent before the default handling closes the dialog.
		super.onBackPressed();
	}

}

/*
 * Builds a GET_CONTENT intent that asks the image picker to crop the chosen picture to 400x400 at
 * a 1:1 ratio and write it as JPEG to a temp file on external storage. The caller receives the
 * intent through CallBack and must start it. The temp file name is stored in shared preferences
 * through AppContext, so getTempFile can find the same file again later. The static crop settings
 * are copied into the intent as extras.
 */
package com.pelredor.neo.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;

import java.io.File;
import java.io.IOException;

public class Photo {
	/**
	 * These defaults are read only when getLocalTempImage copies them into the intent extras.
	 */
	protected static int outputX = 400;
	protected static int outputY = 400;
	protected static int aspectX = 1;
	protected static int aspectY = 1;
	protected static boolean return_data = false;
	protected static boolean scale = true;
	protected static boolean faceDetection = true;
	protected static boolean circleCrop = false;

	/**
	 * Receives the finished intent; starting it is left to the implementer.
	 */
	public static interface CallBack{
		public void setData(Intent intent);
	}
	
	public static interface OnFileErro{
		public void setErrorMsg();
	}
	/** 生成选择并裁剪本地图片的Intent */
	public static void selectAvatar(String tempFileName, CallBack callBack) {
		AppContext ctx = (AppContext)Utils.getInstance().getCtx();
		// The name must be stored before getTempUri runs, because getTempFile reads it back from
		// preferences.
		ctx.setSpString(R.string.key_upload_temp_filename, tempFileName);
		Intent avaFileIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		getLocalTempImage(avaFileIntent, getTempUri());
		callBack.setData(avaFileIntent);
	}

	private static Uri getTempUri() {
		File file = getTempFile();
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Returns null when storage is not mounted, and then getTempUri returns null as well.
	 */
	public static File getTempFile() {
		File file = null;
		if (isSDCARDMounted()) {
			AppContext ctx = (AppContext)Utils.getInstance().getCtx();
			file = new File(Environment.getExternalStorageDirectory(),
					ctx.getSpString(R.string.key_upload_temp_filename));
			try {
				// createNewFile leaves an existing file in place; on IOException a toast is shown
				// but the File object is still returned.
				file.createNewFile();
			} catch (IOException e) {
				Utils.getInstance().makeToast(R.string.feedback_no_sdcard);
			}
		}
		return file;
	}

	private static void getLocalTempImage(Intent intent, Uri tempFileUri) {
		try {
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", aspectX);
			intent.putExtra("aspectY", aspectY);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
			intent.putExtra("scale", scale);
			intent.putExtra("return-data", return_data);
			// 输出路径
			intent.putExtra("output", tempFileUri);
			// 格式
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			// The flag is inverted: faceDetection true sends noFaceDetection false.
			intent.putExtra("noFaceDetection", !faceDetection); // no face
																// detection
		} catch (ActivityNotFoundException localActivityNotFoundException) {
		}
	}

	private static boolean isSDCARDMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED, the same check FileOperate makes.
		return Environment.getExternalStorageState().equals("mounted");
	}
}

package com.pelredor.neo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.pelredor.neo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user take a photo or pick one from the gallery, then hands back the picture resized
 * (and cropped to a square if asked) and saved as a file. The activity that opens the dialog
 * passes its onActivityResult on to sendResultToLibrary.
 */
public class ImagePicker {

	/** The request codes of the camera and of the gallery. */
	private static final int REQUEST_CAMERA = 2001;
	private static final int REQUEST_GALLERY = 2002;

	/** Gets the picture and its file, or two nulls when no picture was had. */
	public interface SendResultImage {
		void onComplete(Bitmap bm, String path);
	}

	private Activity activity;
	private boolean crop;
	private int size;
	private String dir;
	private String fileName;
	private SendResultImage callback;
	/** Where the camera writes its photo. */
	private Uri cameraUri;

	/**
	 * Asks for the camera or the gallery. The picture is scaled so that its longer side (its
	 * side, once cropped to a centred square when crop is set) is at most size pixels, and saved
	 * as JPEG (PNG for a name ending in .png) under dir + fileName; if that folder cannot be
	 * written, in the app's cache folder.
	 */
	public void showDialog(Activity activity, boolean crop, int size, String dir, String fileName,
			SendResultImage callback) {
		this.activity = activity;
		this.crop = crop;
		this.size = size;
		this.dir = dir;
		this.fileName = fileName;
		this.callback = callback;
		CharSequence[] items = { activity.getString(R.string.image_picker_camera),
				activity.getString(R.string.image_picker_gallery) };
		new AlertDialog.Builder(activity).setTitle(R.string.image_picker_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							openCamera();
						else
							openGallery();
					}
				}).show();
	}

	private void openCamera() {
		cameraUri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put(MediaStore.Images.Media.TITLE, "pelredor_" + System.currentTimeMillis());
			cameraUri = activity.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			// without a place in the media store the camera hands back a small picture
			e.printStackTrace();
		}
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (cameraUri != null)
			it.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		start(it, REQUEST_CAMERA);
	}

	private void openGallery() {
		Intent it = new Intent(Intent.ACTION_GET_CONTENT);
		it.setType("image/*");
		it.addCategory(Intent.CATEGORY_OPENABLE);
		start(it, REQUEST_GALLERY);
	}

	private void start(Intent it, int requestCode) {
		try {
			activity.startActivityForResult(it, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.image_picker_no_app, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes the result of the camera or the gallery (other request codes are left alone) and
	 * calls the callback: with the picture and its file, or with nulls when it was cancelled or
	 * could not be read.
	 */
	public void sendResultToLibrary(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)
			return;
		if (callback == null)
			return;
		Bitmap bm = null;
		if (resultCode == Activity.RESULT_OK) {
			Uri source = requestCode == REQUEST_CAMERA ? cameraUri
					: (data == null ? null : data.getData());
			if (source != null)
				bm = decode(source);
			if (bm == null && requestCode == REQUEST_CAMERA && data != null
					&& data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap)
				bm = (Bitmap) data.getExtras().get("data");
		} else if (requestCode == REQUEST_CAMERA && cameraUri != null) {
			// nothing was taken: drop the empty entry
			try {
				activity.getContentResolver().delete(cameraUri, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String path = null;
		if (bm != null) {
			bm = fit(bm);
			path = save(bm);
		}
		callback.onComplete(path == null ? null : bm, path);
	}

	/** The picture of a uri, sampled down near the wanted size and turned upright. */
	private Bitmap decode(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = activity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (opts.outWidth <= 0 || opts.outHeight <= 0)
				return null;
			int side = crop ? Math.min(opts.outWidth, opts.outHeight)
					: Math.max(opts.outWidth, opts.outHeight);
			opts = new BitmapFactory.Options();
			opts.inSampleSize = size > 0 ? Img.sampleSize(side, size) : 1;
			in = activity.getContentResolver().openInputStream(uri);
			Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			in = null;
			if (bm == null)
				return null;
			int degrees = rotation(uri);
			return degrees == 0 ? bm : Img.rotate(bm, degrees);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.closeQuietly(in);
		}
	}

	/** The turn that a photo's EXIF orientation asks for, 0 when it tells none. */
	private int rotation(Uri uri) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return 0;
		InputStream in = null;
		try {
			in = activity.getContentResolver().openInputStream(uri);
			int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			return o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
					: o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
							: o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			Util.closeQuietly(in);
		}
	}

	/** Crops to a centred square if asked, then scales down to the wanted size. */
	private Bitmap fit(Bitmap bm) {
		int w = bm.getWidth(), h = bm.getHeight();
		if (crop && w != h) {
			int side = Math.min(w, h);
			bm = Bitmap.createBitmap(bm, (w - side) / 2, (h - side) / 2, side, side);
			w = h = side;
		}
		int longer = Math.max(w, h);
		if (size > 0 && longer > size) {
			float scale = (float) size / longer;
			bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * scale)),
					Math.max(1, Math.round(h * scale)), true);
		}
		return bm;
	}

	/** Saves the picture as the wanted file, or in the cache folder; null when neither works. */
	private String save(Bitmap bm) {
		String path = save(bm, new File(dir == null ? "" : dir));
		if (path == null)
			path = save(bm, activity.getCacheDir());
		return path;
	}

	private String save(Bitmap bm, File folder) {
		try {
			if (!folder.isDirectory() && !folder.mkdirs())
				return null;
			File f = new File(folder, fileName);
			boolean png = fileName.toLowerCase().endsWith(".png");
			Img.write(bm, f, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90);
			return f.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

package com.pelredor.neo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers of the older screens: decoding at a bounded width, scaling, turning, rounding
 * and writing as JPEG. Each returns a new bitmap, so the caller may recycle the one it passed.
 */
public class Img {

	/**
	 * Writes bm as a JPEG of the given quality (0-100) to dir/name, making dir if needed; the
	 * file, or null when it cannot be written.
	 */
	public static File bitmapToFile(String dir, String name, Bitmap bm, int quality) {
		if (bm == null)
			return null;
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs())
			return null;
		File f = new File(folder, name);
		try {
			return write(bm, f, Bitmap.CompressFormat.JPEG, quality) ? f : null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes bm to the file f in the format and quality (0-100) given; false when bm could not be
	 * encoded. Utils.bitmapToFile and ImagePicker write their pictures through it too.
	 */
	static boolean write(Bitmap bm, File f, Bitmap.CompressFormat format, int quality) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			return bm.compress(format, quality, out);
		} finally {
			Util.closeQuietly(out);
		}
	}

	/** The image of a file, at most maxWidth wide; null when it cannot be decoded. */
	public static Bitmap resizeBitmapForPreview(String path, int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0)
			return null;
		options.inSampleSize = sampleSize(options.outWidth, maxWidth);
		options.inJustDecodeBounds = false;
		return fit(BitmapFactory.decodeFile(path, options), maxWidth);
	}

	/** The image of a content or file Uri, at most maxWidth wide; null when it cannot be read. */
	public static Bitmap getBmFromURI(Uri uri, int maxWidth) {
		android.content.ContentResolver resolver = Utils.getInstance().getCtx().getContentResolver();
		InputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			in = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (options.outWidth <= 0)
				return null;
			options.inSampleSize = sampleSize(options.outWidth, maxWidth);
			options.inJustDecodeBounds = false;
			in = resolver.openInputStream(uri);
			return fit(BitmapFactory.decodeStream(in, null, options), maxWidth);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.closeQuietly(in);
		}
	}

	/** A copy of bm scaled down, keeping its proportions, to at most width pixels wide. */
	public static Bitmap resizeBm(Bitmap bm, int width) {
		if (bm == null)
			return null;
		Bitmap scaled = bm.getWidth() <= width ? bm : Util.resizeBm(bm, width);
		return scaled == bm ? bm.copy(config(bm), false) : scaled;
	}

	/** A copy of bm turned clockwise by degrees. */
	public static Bitmap rotate(Bitmap bm, int degrees) {
		if (bm == null)
			return null;
		if (degrees % 360 == 0)
			return bm.copy(config(bm), false);
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
	}

	/** A copy of bm with its corners rounded by radius pixels, transparent outside them. */
	public static Bitmap toRoundCorner(Bitmap bm, int radius) {
		if (bm == null)
			return null;
		Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);
		return out;
	}

	/** The power of two by which to sample an image width so that it stays at least maxWidth. */
	static int sampleSize(int width, int maxWidth) {
		int sample = 1;
		while (width / (sample * 2) >= maxWidth) {
			sample *= 2;
		}
		return sample;
	}

	/** bm scaled down to maxWidth if it is wider (the decoded bitmap itself otherwise). */
	private static Bitmap fit(Bitmap bm, int maxWidth) {
		if (bm == null || bm.getWidth() <= maxWidth)
			return bm;
		Bitmap scaled = resizeBm(bm, maxWidth);
		bm.recycle();
		return scaled;
	}

	private static Bitmap.Config config(Bitmap bm) {
		return bm.getConfig() == null ? Bitmap.Config.ARGB_8888 : bm.getConfig();
	}
}

package com.pelredor.neo.utils;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * The files behind the uris that a file or picture chooser returns: file uris, media and other
 * content uris that keep a file path, and the documents of the external storage, downloads and
 * media providers.
 */
public class MagicFileChooser {

	/**
	 * The absolute path of the file of a uri, or null when the uri names no file (or, with
	 * mustCanRead, no file that exists and can be read).
	 */
	public static String getAbsolutePathFromUri(Context ctx, Uri uri, boolean mustCanRead) {
		if (uri == null)
			return null;
		String path = null;
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			path = uri.getPath();
		} else if ("content".equalsIgnoreCase(scheme)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					&& DocumentsContract.isDocumentUri(ctx, uri)) {
				path = getDocumentPath(ctx, uri);
			} else {
				path = queryPath(ctx, uri, null, null);
			}
		}
		if (path == null || path.length() == 0)
			return null;
		File f = new File(path);
		if (mustCanRead && !(f.isFile() && f.canRead()))
			return null;
		return f.getAbsolutePath();
	}

	/** getAbsolutePathFromUri for each uri; an element is null where no file was found. */
	public static String[] getAbsolutePathsFromUris(Context ctx, Uri[] uris, boolean mustCanRead) {
		String[] paths = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			paths[i] = getAbsolutePathFromUri(ctx, uris[i], mustCanRead);
		}
		return paths;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getDocumentPath(Context ctx, Uri uri) {
		String id = DocumentsContract.getDocumentId(uri);
		String authority = uri.getAuthority();
		if ("com.android.externalstorage.documents".equals(authority)) {
			// "primary:DCIM/a.jpg"
			String[] split = id.split(":", 2);
			if ("primary".equalsIgnoreCase(split[0]) && split.length == 2)
				return Environment.getExternalStorageDirectory() + "/" + split[1];
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			if (id.startsWith("raw:"))
				return id.substring("raw:".length());
			try {
				Uri content = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
				return queryPath(ctx, content, null, null);
			} catch (NumberFormatException e) {
				return null;
			}
		} else if ("com.android.providers.media.documents".equals(authority)) {
			// "image:42"
			String[] split = id.split(":", 2);
			Uri content;
			if ("image".equals(split[0]))
				content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			else if ("video".equals(split[0]))
				content = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			else if ("audio".equals(split[0]))
				content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			else
				return null;
			if (split.length < 2)
				return null;
			return queryPath(ctx, content, "_id=?", new String[] { split[1] });
		}
		return queryPath(ctx, uri, null, null);
	}

	/** The file path column of the first row of a content query, or null. */
	private static String queryPath(Context ctx, Uri uri, String selection, String[] args) {
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, selection, args, null);
			if (c != null && c.moveToFirst()) {
				int i = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (i >= 0)
					return c.getString(i);
			}
		} catch (Exception e) {
			// a provider without a file path column
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}
}

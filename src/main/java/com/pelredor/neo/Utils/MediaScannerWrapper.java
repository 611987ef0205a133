package com.pelredor.neo.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Tells the media scanner of a file just written, so that the gallery shows it.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

	private static MediaScannerWrapper instance;
	private MediaScannerConnection connection;
	private String path, mimeType;

	public static synchronized MediaScannerWrapper getInstance() {
		if (instance == null) instance = new MediaScannerWrapper();
		return instance;
	}

	public void setWrapper(String path, String mimeType) {
		this.path = path;
		this.mimeType = mimeType;
	}

	public void scan() {
		MediaScannerWrapper client = new MediaScannerWrapper();
		client.path = path;
		client.mimeType = mimeType;
		client.connection = new MediaScannerConnection(Utils.getInstance().getCtx(), client);
		client.connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}

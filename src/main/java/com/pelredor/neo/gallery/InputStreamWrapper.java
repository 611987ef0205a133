package com.pelredor.neo.gallery;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream that tells its listener how much of a download of known length has been
 * read, after each read.
 */
public class InputStreamWrapper extends BufferedInputStream {

	/** Hears the progress: progressValue is bytesLoaded / bytesTotal, 0 when the total is unknown. */
	public interface InputStreamProgressListener {
		void onProgress(float progressValue, long bytesLoaded, long bytesTotal);
	}

	private final long mTotal;
	private long mLoaded;
	private long mMarked;
	private InputStreamProgressListener mListener;

	/**
	 * @param in the stream to read
	 * @param size the buffer's size
	 * @param total the length of the stream, 0 or less when it is unknown
	 */
	public InputStreamWrapper(InputStream in, int size, long total) {
		super(in, size);
		mTotal = total;
	}

	public void setProgressListener(InputStreamProgressListener listener) {
		mListener = listener;
	}

	@Override
	public synchronized int read() throws IOException {
		int b = super.read();
		if (b != -1)
			onRead(1);
		return b;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int count) throws IOException {
		int n = super.read(buffer, offset, count);
		if (n > 0)
			onRead(n);
		return n;
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		long skipped = super.skip(n);
		if (skipped > 0)
			onRead(skipped);
		return skipped;
	}

	@Override
	public synchronized void mark(int readlimit) {
		super.mark(readlimit);
		mMarked = mLoaded;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		mLoaded = mMarked;
	}

	/** Closes the stream; the listener hears nothing more. */
	@Override
	public void close() throws IOException {
		mListener = null;
		super.close();
	}

	private void onRead(long n) {
		mLoaded += n;
		InputStreamProgressListener listener = mListener;
		if (listener != null)
			listener.onProgress(mTotal > 0 ? (float) mLoaded / mTotal : 0f, mLoaded, mTotal);
	}
}

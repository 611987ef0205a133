/*
 * Loads bitmaps for image URLs on background threads and hands them to the thread that made the
 * call through Handler messages. loadBitmap checks a shared soft-reference memory cache, then the
 * SD card, then the network, and stores what it fetched both on the card and in the cache. loadBms
 * fills an array of LoadingImageView from an array of URLs. With an image folder it downloads each
 * URL into a file and posts progress messages; without one it decodes straight from the stream.
 * convertFileName gives the local file name and cache key for every path, so URLs that map to the
 * same name share one file and one cache entry.
 */
package com.pelredor.neo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.pelredor.neo.view.LoadingImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.pelredor.neo.Utils.MLog;

/**
 * An asynchronous image loader. 
 *
 */
public class AsyncImageLoader {
    private static final String TAG = "AsyncImageLoader";
    /**
     * Keyed by the converted file name, not the URL. The garbage collector may clear a soft
     * reference under memory pressure, so a key that is present can still hold a cleared
     * reference.
     */
    private static Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    /**
     * Shared by every loadBitmap call: at most five loads run at once, and the rest wait in the
     * pool's queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(5);       
    /**
     * Values for Message.what; loadBms's handler switches on them.
     */
    public static final int READ_FILE = 2;
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_FINISH = 0;
	public static final int DOWNLOAD_FAIL = 3;
	private static int fileSize;
	private static int downloadFileSize;
     
    /**
     * Load a picture from the memory cache, the SD card or the URL, in that order.
     * Returns the cached bitmap at once; otherwise returns null and reports the
     * bitmap through the callback once it has been loaded in the background.
     * 
     * @param imageUrl
     * @param imageCallback
     * @return
     */
    public static Bitmap loadBitmap(final String imageUrl, final ImageCallback imageCallback) {

        /* find if image in the cache */
        final String fileName = convertFileName(imageUrl);
        // On a hit the callback runs synchronously on the caller's thread before the bitmap is
        // returned. A cleared reference falls through to a reload.
        if (imageCache.containsKey(fileName)) {
            SoftReference<Bitmap> softReference = imageCache.get(fileName);
            if (softReference.get() != null) {
                imageCallback.imageLoaded(softReference.get(), fileName); //yes
                return softReference.get();
            } 
        }
         
        /* launch new thread to load image */
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            		imageCallback.imageLoaded((Bitmap) msg.obj, fileName);
            }
        };

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap b = null;
                try {
                	b = FileOperate.readPicFromSDcard(fileName); //try to open it from SD card
                } catch (IOException e) {
                	MLog.e("FileOperate", e.toString());
                }
                if (b == null) { //not on SD card, then try from url.
                	try {
						b = loadBitmapFromUrl(imageUrl);
						MLog.v(TAG, "load img from web url=" + imageUrl + " fileName=" + fileName);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// When neither the card nor the network yields a bitmap, the task ends without
					// a message, so the callback is never called for this request.
					if (b == null) return;
					try {
						// A failed card write is only logged; the bitmap is still cached and
						// delivered.
						FileOperate.writePicToSDcard(fileName, b);
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
                imageCache.put(fileName, new SoftReference<Bitmap>(b));
                handler.sendMessage(handler.obtainMessage(DOWNLOAD_FINISH, b));                
            }
        });
        return null;
    }
    
    /**
     * Streams imageUrl into a file in 4096-byte chunks on the caller's thread. It sends a
     * DOWNLOADING message per chunk with obj "total,received", DOWNLOAD_FINISH with the file name
     * on success, and DOWNLOAD_FAIL on a bad URL or IOException; arg1 always carries index. An
     * index of -1 selects the download folder and any other value the image folder.
     */
    public static void downloadBitmap(final String imageUrl, Handler handler, int index) {
    	InputStream is = null;
    	FileOutputStream fos = null;
    	try {
			URL myURL = new URL(imageUrl);
			URLConnection conn;
			conn = myURL.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, so the total in the
			// progress messages can be -1.
			int fileSize = conn.getContentLength();
			String fn = convertFileName(imageUrl);
			// Raising an IOException for a missing image folder routes it to the DOWNLOAD_FAIL
			// branch.
			if (FileOperate.getImgFilePath(fn) == null) throw new IOException("No image folder available");
			File myTempFile = new File(index == -1 ? FileOperate.getDownloadFilePath(fn) : FileOperate.getImgFilePath(fn));
			fos = new FileOutputStream(myTempFile);
			byte[] buf = new byte[4096];
			int downloadFileSize = 0;
			while (true) {
				int numread = is.read(buf);
				MLog.v(TAG, "numread=" + numread);
				// read returns -1 at end of stream; 0 is treated as the end too.
				if (numread <= 0) {
					break;
				} else {
					fos.write(buf, 0, numread);
					downloadFileSize += numread;
					MLog.v(TAG, "downloadFileSize=" + downloadFileSize);
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.what = DOWNLOADING;
					msg.obj = fileSize + "," + downloadFileSize;
					handler.sendMessage(msg);
				}
			}
			fos.flush();
			fos.close();
			MLog.v(TAG, "fileSize=" + fileSize);
			try {
				is.close();
			} catch (Exception ex) {}
			Message msg = handler.obtainMessage();
			msg.obj = fn;
			msg.arg1 = index;
			msg.what = DOWNLOAD_FINISH;
			handler.sendMessage(msg);
			// After the finish message, the media scanner is asked to index the new file as an
			// image.
			MediaScannerWrapper.getInstance().setWrapper(myTempFile.getAbsolutePath(), "image/*");
			MediaScannerWrapper.getInstance().scan();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage();
			msg.what = DOWNLOAD_FAIL;
			msg.arg1 = index;
			handler.sendMessage(msg);
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = handler.obtainMessage();
			msg.what = DOWNLOAD_FAIL;
			msg.arg1 = index;
			handler.sendMessage(msg);
		} finally {
			// On the failure paths the streams are still open, and closing them here releases
			// them.
			Util.closeQuietly(fos);
			Util.closeQuietly(is);
		}
    }
    
 
    /**
     * Returns null instead of throwing on a bad URL, an I/O error or any other exception during
     * decoding; only an IOException from close can escape.
     */
    private static Bitmap loadBitmapFromUrl(String imageUrl) throws IOException {
    	InputStream is = null;
    	try {
	        URL url = new URL(imageUrl);
	        is = url.openStream();
	        /* call flushed input stream to avoid http stream length error */
	        return BitmapFactory.decodeStream(new FlushedInputStream(is));
        }catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
        }catch (IOException e) {
        	e.printStackTrace();
			return null;
	    }catch (Exception e) {
			return null;
		}finally {
			if (is != null) is.close();
		}
    }
    
    /**
     * Create file name for file.
     * 
     * @param fn
     * @return
     */
    private static String convertFileName(String fn) {
    	String temp = fn;
	    // The URL is cut just after the index that Str.getCharacterPosition returns for "/" and 4,
	    // so only that leading part decides the size prefix. When it returns -1, the whole URL is
	    // checked.
	    int lastNum = Str.getCharacterPosition(fn, "/", 4);
	    if (lastNum != -1) {
	    	temp = temp.substring(0, lastNum+1);
	    }
	    MLog.i(TAG, "TEMP=" + temp);
    	// "64_" is the default prefix. The checks run in order, so "/256/" wins if several markers
    	// appear. Example: a kept part containing "/640/" and a URL ending in "/a.jpg" give
    	// "640_a.jpg"; with no marker the result is "64_a.jpg".
    	String prefix = "64_";
	    if (temp.contains("/256/")) {
	    	prefix = "256_";
	    } else if (temp.contains("/640/")) {
	    	prefix = "640_";
	    } else  if (temp.contains("/ori/")) {
	    	prefix = "ori_";
	    } 
	    // Only the text after the last "/" is kept, so two URLs with the same last segment and
	    // size marker share a file.
	    return prefix + fn.substring(fn.lastIndexOf("/") + 1);
	}

    /**
     * Each message's arg1 is the index into imgUrls and is also used to index ivs, so ivs must be
     * at least as long as imgUrls. The handler binds to the calling thread's Looper.
     */
    public static void loadBms(final LoadingImageView[] ivs, final String[] imgUrls) {
    	// The name "0" only probes whether an image folder is available; null means no card
    	// storage.
    	boolean hasSdcard = FileOperate.getImgFilePath("0") != null ? true : false;
    	final Handler h = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			switch (msg.what) {
    			case DOWNLOAD_FINISH:
    				final String fn = msg.obj.toString();
    				ivs[msg.arg1].setImageBitmap(loadFromFile(fn));
    				ivs[msg.arg1].clearProgress();
    				break;
    			case DOWNLOADING:
    				String[] sizes = msg.obj.toString().split(",");
    				int total = Integer.parseInt(sizes[0]);
    				// Progress is received divided by total. A total of 0 or -1 (unknown) is
    				// skipped to avoid a bad ratio. Example: "2000,500" gives 0.25.
    				if (total > 0) ivs[msg.arg1].updateProgress(Float.parseFloat(sizes[1]) / total);
    				break;
    			case DOWNLOAD_FAIL:
    				ivs[msg.arg1].clearProgress();
    				break;
    			case READ_FILE:
    				// When the message comes from loadBmStream the bitmap can be null.
    				final Bitmap bm = (Bitmap)msg.obj;
    				ivs[msg.arg1].setImageBitmap(bm);
    				ivs[msg.arg1].clearProgress();
    				break;
    			}
    		}
    	};
    	
    	//With an SD card, cache the images as files; otherwise decode them straight from the URL stream.
    	if (hasSdcard) dowonloadFile(imgUrls, h);
    	else loadBmStream(imgUrls, h);
    }
    
	/**
	 * A single background thread handles the URLs in order. downloadBitmap blocks, so image i+1
	 * starts only after image i has finished or failed. Files already on the card are sent as
	 * READ_FILE without a download.
	 */
	private static void dowonloadFile(final String[] imgUrls, final Handler h) {
		final Thread t = new Thread() {
    		@Override
    		public void run() {
    			super.run();
    			int len = imgUrls.length;
				for (int i = 0; i < len; i++) {
					Message msg = h.obtainMessage();
					String fileName = convertFileName(imgUrls[i]);
					MLog.i(TAG, "FILENAME=" + fileName);
					//Try to read local file
					final Bitmap b = loadFromFile(fileName);
					
					if (b == null) {
						// i is never -1 here, so every download goes to the image folder.
						downloadBitmap(imgUrls[i], h, i);
					} else {
			    		msg.what = READ_FILE;
			    		msg.arg1 = i;
			    		msg.obj = b;
			    		h.sendMessage(msg);
					}
				}
			}
		}; 
		t.start();
	}
	
	/**
	 * Without card storage nothing is saved. Each URL is decoded in turn on one thread and sent as
	 * READ_FILE, even when the bitmap is null.
	 */
	private static void loadBmStream(final String[] imgUrls, final Handler h) {
		final Thread t = new Thread() {
    		@Override
    		public void run() {
    			super.run();
				int len = imgUrls.length;
				Bitmap b;
				for (int i = 0; i < len; i++) {
					Message msg;
					try {
						msg = new Message();
						convertFileName(imgUrls[i]);
						b = loadBitmapFromUrl(imgUrls[i]);
						msg.arg1 = i;
						msg.obj = b;
						msg.what = READ_FILE;
						h.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
    		}
		}; 
		t.start();
	}
	
	/**
	 * Returns null when readPicFromSDcard throws; the exception is only logged.
	 */
	private static Bitmap loadFromFile(String fileName) {
		Bitmap b = null;
		try {
			b = FileOperate.readPicFromSDcard(fileName);
		} catch (IOException e) {
			MLog.e("FileOperate", e.toString());
		}
		return b;
	}
	 
	/**
	 * Input stream whose skip() reads a single byte when the wrapped
	 * stream skips nothing, so skipping only stops early at the end
	 * of the stream.
	 *
	 */
	static class FlushedInputStream extends FilterInputStream {
	    public FlushedInputStream(InputStream inputStream) {
	        super(inputStream);
	    }

		@Override
	    public long skip(long n) throws IOException {
	        long totalBytesSkipped = 0L;
	        while (totalBytesSkipped < n) {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L) {
	                  int myByte = read(); 
	                  if (myByte < 0) break; 
	                  else {
	                	  bytesSkipped = 1; 
	                  }
	            }
	            totalBytesSkipped += bytesSkipped;
	        }
	        return totalBytesSkipped;
	    }
	}
     
    /**
     * Callback interface called when a loading operation has been
     * completed.
     *
     */
    public interface ImageCallback {
        /**
         * imageUrl receives the converted file name, not the URL.
         */
        public void imageLoaded(Bitmap imageDrawable, String imageUrl);
    }
}

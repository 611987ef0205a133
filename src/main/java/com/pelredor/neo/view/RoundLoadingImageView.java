/*
 * Same loading-bar image view as LoadingImageView, built on RoundImageView. An empty URL shows the
 * default avatar without fetching. A download is cached on disk for one week and decoded as
 * RGB_565 with no width cap. Cached and downloaded bitmaps are shown as they are, without changing
 * the scale type.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.Cache;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.gallery.InputStreamWrapper;
import com.pelredor.neo.round.RoundImageView;
import com.pelredor.neo.utils.Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class RoundLoadingImageView extends RoundImageView {
	private static final int barweight = 3 ;
	private static final int margin = 10 ;
	/**
	 * Static and rewritten on every draw, so it is shared by all instances of this class.
	 */
	private static int totalLen =  440 ;
	private static final int top = 100 ;

	private boolean isFinish ;
	private float ratio = 0.0f ;
	private Paint mpaint ;
	private MyApp app ;
	
	public RoundLoadingImageView(Context context) {
		super(context);
		init() ;
	}
	
	public RoundLoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init() ;
	}

	public RoundLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init() ;
	}
	
	private void init(){
		mpaint = new Paint() ;
		mpaint.setColor(Color.WHITE) ;
		setAdjustViewBounds(true) ;
		// Captured once here because the task, which has no onPreExecute, reads it from the
		// background thread.
		app = (MyApp) getContext().getApplicationContext();
	}
	
	public void updateProgress(float ratio){
		this.ratio = ratio ;
		if(ratio>=1) clearProgress() ;
		else postInvalidate() ;
	}
	
	public void clearProgress(){
		isFinish = true ;
		invalidate() ;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(!isFinish) {
			// Width 300 gives a 280 px track from x=10 to 290; ratio 0.5 fills 10 to 150.
			totalLen = getWidth()-20 ;
			mpaint.setColor(Color.LTGRAY) ;
			canvas.drawRect(margin, top, totalLen+margin, top+barweight, mpaint) ;
			mpaint.setColor(Color.DKGRAY) ;
			canvas.drawRect(margin, top, margin+totalLen*ratio, top+barweight, mpaint) ;
		}else {
			mpaint.setColor(Color.TRANSPARENT) ;
			canvas.drawPaint(mpaint) ;
		}
		super.onDraw(canvas) ;
	}

	public void setUrl(String imageUrl) {
		// Null or empty URLs end the bar and show the default avatar with no cache lookup or
		// download.
		if(TextUtils.isEmpty(imageUrl)) {
			clearProgress() ;
			setImageResource(R.drawable.avatar_default) ;
			return ;
		}
		Bitmap tmp = app.getImageCache().getBitmap(imageUrl) ;
		if(tmp==null){
			new ImageLoadTask().execute(imageUrl);
		}else{
            setImageBitmap(tmp) ;
        	clearProgress() ;
		}
	}
	
	public class ImageLoadTask extends AsyncTask<String, Float, Bitmap>{


		@Override
		protected Bitmap doInBackground(String... strings) {
			String url = strings[0] ;
	        Bitmap bm = null ;
	        InputStream is = null ;
	        try {
				URL connUrl = new URL(url);
				URLConnection conn = connUrl.openConnection();
				conn.connect();
				is = conn.getInputStream();
	            int totalLen = conn.getContentLength(); 
	            InputStreamWrapper bis = new InputStreamWrapper(is, 8192, totalLen);
	            bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
	                @Override
	                public void onProgress(float progressValue, long bytesLoaded,long bytesTotal) {
	                	publishProgress(progressValue);
	                }
	            });
	            final long now = System.currentTimeMillis();
	            Cache.Entry entry = new Cache.Entry() ;
	            entry.data = Util.readStream(bis);
	            entry.etag = conn.getHeaderField("ETag");
		        // 604800000 ms is one week; the soft and hard ttl are the same.
		        entry.softTtl = now + 604800000L;// one week
	            entry.ttl = entry.softTtl ;
	            entry.serverDate = conn.getHeaderFieldDate("Date", now);
                // Stored before decoding, so the bytes stay cached even if they are not a valid
                // image.
                app.getDiskCache().put(url, entry) ;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = false;
            	// RGB_565 uses 2 bytes per pixel and drops alpha: a 200×200 avatar takes 80,000
            	// bytes instead of 160,000 with ARGB_8888.
            	opt.inPreferredConfig = Bitmap.Config.RGB_565 ;
            	opt.inPurgeable = true;  
            	opt.inInputShareable = true ; 
            	bm = BitmapFactory.decodeByteArray(entry.data,0,entry.data.length,opt);
                // Closed here only when everything before succeeded.
                bis.close();
                is.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Util.closeQuietly(is);
			}
	        return bm;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Cleared before either result is shown; a failed load gets the shadow drawable.
			clearProgress() ;
    		if(bitmap == null){
    			Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.shadow);
            	setImageBitmap(bitmap1) ;
    		}else{
                setImageBitmap(bitmap) ;
    		}
		}

		@Override
		protected void onProgressUpdate(Float... value) {
			updateProgress(value[0]) ;
		}
		
	}
	
}

/*
 * Shows the detail of one tag post: a header with an optional image, an @-mention list and a lock
 * icon, above a WebView that renders the post body as HTML built here. setData is the entry point.
 * It derives the body HTML, prepends link headers, builds clickable mention chips, highlights
 * search words, registers the jsproxy bridge and loads the page. The header image comes from the
 * app's memory cache or is downloaded by ImageLoadTask, which also stores it in the disk cache.
 * Link taps are routed to in-app screens by MyWebViewClient, and page scripts call back through
 * JS. setData stores fulltext and tid, which the mind-map link handler reads later.
 */
package com.pelredor.neo.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.pelredor.neo.ContActivity;
import com.pelredor.neo.activity.DiscoverActivity;
import com.pelredor.neo.activity.EasyMapActivity;
import com.pelredor.neo.ImageGalleryActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.UserActivity;
import com.pelredor.neo.gallery.InputStreamWrapper;
import com.pelredor.neo.interfaces.OnPageFinishedListener;
import com.pelredor.neo.model.Tag;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.utils.Structure;
import com.pelredor.neo.utils.Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("JavascriptInterface") 
public class TagDetailView extends LinearLayout implements View.OnClickListener {
	/**
	 * Used here only to draw each mention name as a chip bitmap.
	 */
	private SpannableTags sptags;
	private WebView mWebView;
	private ProgressBar pbar;
	private TextView tagView, atlist, imgtips, lock;
	private ImageView tag_imgs;
	/**
	 * Set only when the tag has an image URL, and handed to the gallery when the image is tapped.
	 */
	public ArrayList<String> imgArr;
	public boolean pub;

	/**
	 * fulltext keeps the raw, uncleaned content, because the mind-map link handler needs the
	 * original text.
	 */
	public String fulltext, tagtxt, tid;
	/**
	 * May be null; it is told when the WebView finishes loading a page.
	 */
	private OnPageFinishedListener listener;

	@SuppressLint("NewApi")
	public TagDetailView(Context context, OnPageFinishedListener listener) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// init ui
		View mContainer = LayoutInflater.from(context).inflate(
				R.layout.head_tagdetail, null);
		// The layout is inflated with a null parent, so these params decide its size.
		addView(mContainer, lp);
		atlist = (TextView) findViewById(R.id.atlist);
		// Without LinkMovementMethod the AtSpan click spans would never receive taps.
		atlist.setMovementMethod(LinkMovementMethod.getInstance());
		
		// web view
		mWebView = (WebView) mContainer.findViewById(R.id.reason);		
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); 
		
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // The external cache dir is null when no external storage is available, so the internal
        // cache is used instead.
        String cacheDirPath = (getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir()).getAbsolutePath();
        mWebView.getSettings().setDatabasePath(cacheDirPath);
        mWebView.getSettings().setAppCachePath(cacheDirPath);
        mWebView.getSettings().setAppCacheEnabled(true);
        
		// JavaScript is needed for the scripts getHTML injects and for the jsproxy bridge.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		pbar = (ProgressBar) findViewById(R.id.progressBar);
		
		// Every link tap goes through MyWebViewClient, which consumes all of them.
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyChromeClient(getContext()));
		
		MyApp myApp = (MyApp) context.getApplicationContext();
		
		//text view
		tagView = (TextView) mContainer.findViewById(R.id.tag_words);// tag words
		tagView.setMovementMethod(LinkMovementMethod.getInstance());
		
		imgtips =  (TextView) mContainer.findViewById(R.id.imgtips);// img tips
		imgtips.setVisibility(GONE);
		sptags = new SpannableTags(tagView, context, false);
		tag_imgs = (ImageView) mContainer.findViewById(R.id.tag_imgs);// img 
		lock = (TextView) mContainer.findViewById(R.id.icon_lock);// lock icon
		lock.setTypeface(myApp.getTypeface());
		this.listener = listener;
	}
	
	/**
	 * Sends a shift key-down event to the WebView. Any exception is rethrown as an unchecked
	 * AssertionError, so callers handle no checked exception.
	 */
	public void swithToSelectAndCopyTextMode() {

        try {
            KeyEvent shiftPressEvent = new KeyEvent(0,0, 0, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            shiftPressEvent.dispatch(mWebView);
            
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
	
	public void setFontSize(String fs) {
		// The value is placed between single quotes without escaping, so it must contain no quote.
		// It only has an effect once the loaded page defines window.setFontSize.
		mWebView.loadUrl("javascript:window.setFontSize('" +fs+ "');");
	}
	
	/**
	 * Same as setData with no search-word highlighting.
	 */
	public void setData(Tag tag) {
		setData(tag, null);
	}
	
	public void setData(Tag tag, String searchword) {
		tagtxt = tag.getTag();
		tid = tag.getTid();
		// True only on a mobile connection; getHTML then adds preImgJs instead of afterImgJs.
		boolean ismobile = false;
		MyApp myapp = (MyApp)getContext().getApplicationContext();
		if(myapp.haveNetWork() == MyApp.NET_MOBILE)
			ismobile = true;
		
		tagView.setVisibility(GONE);
		lock.setVisibility(tag.isPub() ? GONE : VISIBLE);
		// A null result means the tag has no image, so the image and tip views are hidden.
		String s = ImgUrlManager.getInstance(getContext()).getUrl(tag.getImgURL(), 3);
		fulltext = tag.getCont();
		// HTML is cleaned only in the displayed copy; fulltext stays as received.
		String cont = Util.hasTAG(fulltext) ? Util.cleanHtml(fulltext) : fulltext;
		if(s != null) {
			imgArr = tag.getImgArr();
			pbar.setVisibility(VISIBLE);
			setUrl(s);
			tag_imgs.setOnClickListener(this);
			
			// The tip becomes visible only for two or more images, but its text always carries the
			// count, e.g. " (3)".
			if(imgArr.size() > 1) imgtips.setVisibility(VISIBLE);
			imgtips.setText(getContext().getText(R.string.imgtips) + " (" + imgArr.size() + ")");
		} else {
			tag_imgs.setVisibility(GONE);
			imgtips.setVisibility(GONE);
		}
		
		// Order matters because each header is prepended. The forward header goes first, the CMS
		// header above it, and the mind-map link above both.
		if(tag.isFwd()) cont = getTagFwd(tag.getFwdTid(), tag.getFwdAuthNick()) + cont;
		if(tag.isCms()) cont = getTagCms(tag.getCmsCid(), tag.getCmsTitle()) + cont;
		
		String cleantxt = Html.fromHtml(fulltext).toString();
		// Checked on the HTML-stripped text, so content that begins with an ASCII or full-width
		// exclamation mark gets the mind-map link.
		if(cleantxt.indexOf("!") == 0 || cleantxt.indexOf("！") == 0) {
			cont = getEasyMap() + cont;
		}
		
		// Each name gets an ImageSpan for the chip and an AtSpan for the tap, both covering the
		// whole name.
		if(tag.getAtList() != null && !tag.getAtList().isEmpty()){
			for (String nn : tag.getAtList()) {
				Bitmap bitmap = sptags.getViewBitmap(nn, R.drawable.bg_at, 0);
				ImageSpan localImageSpan = new ImageSpan(getContext(), bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
				SpannableString spannable = new SpannableString(nn);
				AtSpan atsp = new AtSpan(nn);
				spannable.setSpan(localImageSpan, 0, nn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(atsp, 0, nn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Compared by value, so commas separate names, e.g. [a, b] becomes "a,b". A repeat
				// of the first name gets no comma before it.
				if(!nn.equals(tag.getAtList().get(0))){
					atlist.append(",");
				}
				atlist.append(spannable);
			}			
		} else {
			atlist.setVisibility(GONE);
		}
		if(searchword != null){
			String[] arr = searchword.split(",");
			for (String st : arr) {				
				if (st.isEmpty()) continue;
				// Pattern.quote and quoteReplacement keep regex characters literal. The lookahead
				// skips matches inside tag markup such as attributes. Empty parts, as in
				// "cat,,dog", are skipped.
				cont = cont.replaceAll(Pattern.quote(st) + "(?![^<>]*>)", "<span style=\"background:#FFEF13;color:#FF1313;padding:2px 5px\">" +Matcher.quoteReplacement(st)+ "</span>");
			}
			// set red style
		}

		// Exposes JS's annotated methods to page scripts under the name jsproxy. It is registered
		// again on every setData call.
		mWebView.addJavascriptInterface(new JS(), "jsproxy");
		mWebView.loadDataWithBaseURL("file:///mnt/sdcard/pelredor",getHTML(cont, ismobile, tagtxt), "text/html", "utf-8", null);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
	}
	
	/**
	 * Builds the full page. Text with no tags has its URLs turned into links and newlines into
	 * <br>. The scripts are added only when there is content. The tags are rendered as
	 * HTML-encoded spans, and face codes become images.
	 */
	private String getHTML(String cont, boolean dealimg, String tags) {
		if(cont != null && !Util.hasTAG(cont)) {
			cont = Util.url2Html(cont).replaceAll("\n", "<br>");
		}
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
				"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +				
				"<link rel=\"stylesheet\" href=\"file:///android_asset/style.css\">");
		if(cont != null){
			sb.append(Util.jquery());
			sb.append(Util.wordClickJs());
			sb.append(dealimg ?  Util.preImgJs() : Util.afterImgJs());
		}
		sb.append("</head><body>");
		
		// tags must be non-null. Full-width commas count as separators, so "a，b" yields two spans
		// joined by ",".
		String [] tagsarr = tags.replaceAll("，", ",").split(",");
		String tagsunit = "";
		for(int i = 0; i < tagsarr.length; i++){
			tagsunit += "<span class=\"tagitem\">"+TextUtils.htmlEncode(tagsarr[i])+"</span>"+(i == (tagsarr.length-1) ? "" : ",");
		}
		sb.append("<div class=\"tagsbox\">"+tagsunit+"</div>");
		
		if(cont != null){
			cont = "<div style=\"padding:0 10px\">" +cont+"</div>";
			
			// Matches '[', any one character, up to four CJK ideographs, then m or f, and ']'.
			// Codes missing from faceMap are not replaced, so appendTail copies them through
			// unchanged.
			Pattern pattern = Pattern.compile("\\[.[\u4e00-\u9fa5]{0,4}?(m|f)\\]");
	        Matcher matcher = pattern.matcher(cont);
	        StringBuffer sbr = new StringBuffer();
	        while (matcher.find()) {
	        	String tmp = Util.faceMap.get(matcher.group());
	        	if(tmp != null) {
	            matcher.appendReplacement(sbr, "<img class=\"face\" src=\"file:///android_res/drawable/"+tmp+"\" width=\"24\"/>");
	        	}
	        }
	        matcher.appendTail(sbr);
			
			sb.append(sbr.length() == 0 ? cont : sbr);
		}
		sb.append("</body></html>");
		return sb.toString();
	}
	
	/**
	 * Header linking to a content page. Both values are HTML-encoded, and MyWebViewClient's cont
	 * branch opens the link in-app.
	 */
	private String getTagCms(String cid, String cont) {
		return "<h2 class=\"tagtitle\">这是对&nbsp;<a href=\"http://site.example/cont/"
				+TextUtils.htmlEncode(cid)+"\">" +TextUtils.htmlEncode(cont)+ "</a>的点博</h2>";
	}
	
	/**
	 * Header linking to the forwarded tag, handled by MyWebViewClient's tag branch.
	 */
	private String getTagFwd(String fwdtid, String nn){
		return "<h2 class=\"tagtitle\"><a href=\"http://site.example/tag/"+TextUtils.htmlEncode(fwdtid)+"\">转发自"+TextUtils.htmlEncode(nn)+"的点博</a></h2>";
	}
	/**
	 * The easymap scheme is caught by MyWebViewClient and opens the mind-map screen.
	 */
	private String getEasyMap(){
		return "<h2 class=\"tagtitle\"><a href=\"easymap://site.example/\">点击这里以思维简图方式查看。</a></h2>";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag_imgs:
			Intent intent = new Intent();
			intent.putExtra("imgs", imgArr.toArray(new String[]{}));
			intent.putExtra("sbhide", false);
			intent.setClass(getContext(), ImageGalleryActivity.class);
			getContext().startActivity(intent);
			break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops any page load still running once the view leaves the window.
		mWebView.stopLoading();
		super.onDetachedFromWindow();
	}

	/**
	 * Opens UserActivity with the mention name under the key "nn".
	 */
	public class AtSpan extends ClickableSpan{
		String nn;
		
		public AtSpan(String nn){
			this.nn = nn;
		}
		
		@Override
		public void onClick(View view) {
			
			Intent it = new Intent();
			it.setClass(getContext(), UserActivity.class);
			Bundle b = new Bundle();
			b.putString("nn", nn);
			it.putExtras(b);
			getContext().startActivity(it);
		}

	}
	/**
	 * On a cache hit the bitmap is shown at once. On a miss the progress bar stays visible until
	 * ImageLoadTask's onPostExecute hides it.
	 */
	public void setUrl(String imageUrl) {	    
		MyApp myApp = (MyApp) getContext().getApplicationContext();
		Bitmap tmp = myApp.getImageCache().getBitmap(imageUrl);
		if(tmp == null) {
			new ImageLoadTask().execute(new String[] {imageUrl});
		} else {
			TagDetailView.this.pbar.setVisibility(View.GONE);
			int w = getResources().getDisplayMetrics().widthPixels;
			// A bitmap wider than the screen is resized to screen width, e.g. 1440 px on a 1080 px
			// screen becomes 1080. Narrower ones are shown as they are.
			tag_imgs.setImageBitmap(tmp.getWidth() > w ? Util.resizeBm(tmp, w) : tmp);
		}
	}


	// Load the image
	public class ImageLoadTask extends AsyncTask<String, Float, Bitmap> {
		/**
		 * Set in onPreExecute on the UI thread, which runs before doInBackground reads it.
		 */
		private MyApp app;

		@Override
		protected Bitmap doInBackground(String... strings) {
			String url = strings[0];
			Bitmap bm = null;
			InputStream is = null;
			try {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				is = conn.getInputStream();
				// This is -1 when the server sends no length. The wrapper uses it to compute
				// progress.
				int totalLen = conn.getContentLength();
				InputStreamWrapper bis = new InputStreamWrapper(is, 8192, totalLen);
				// Progress reaches the UI thread through publishProgress and onProgressUpdate.
				bis.setProgressListener(
						new InputStreamWrapper.InputStreamProgressListener() {
							@Override
							public void onProgress(float progressValue, long bytesLoaded, long bytesTotal) {
								publishProgress(progressValue);
							}
				});
				// load image from url					
				long now = System.currentTimeMillis();
				Cache.Entry entry = new Cache.Entry();	
				entry.data = Util.readStream(bis);
				entry.etag = conn.getHeaderField("ETag");
				// keep for one week
				entry.softTtl = now + 604800000L;
				entry.ttl = entry.softTtl;
				entry.serverDate = conn.getHeaderFieldDate("Date", now);
				// The raw bytes are cached under the URL before decoding.
				app.getDiskCache().put(url, entry);	
				
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = false;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				opt.inPurgeable = true;
				opt.inDither = false;
				opt.inInputShareable = true;
				// Decodes from the bytes already read, so the stream is not read twice.
				bm = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length, opt);
				bis.close();
				is.close();
				
				
				int w = app.getResources().getDisplayMetrics().widthPixels;
				return bm.getWidth() > w ? Util.resizeBm(bm, w) : bm;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the stream even when an exception skipped the explicit close.
				Util.closeQuietly(is);
			}
			// Reached only after an exception, returning whatever bitmap was decoded before it.
			return bm;
		};

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			app = (MyApp) getContext().getApplicationContext();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			TagDetailView.this.pbar.setVisibility(View.GONE);
			// A null bitmap, from a failed download or decode, shows the shadow drawable instead.
			if (bitmap == null){
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.shadow);
				tag_imgs.setImageBitmap(bmp); ;
			}else{
				tag_imgs.setImageBitmap(bitmap);
			}
		}

		@Override
		protected void onProgressUpdate(Float... values) {
			// Fractional progress becomes a percentage, and values above 1.0 are capped at 100,
			// e.g. 1.02 gives 102, shown as 100.
			int x = (int) (values[0] * 100);
			if(x > 100){
				pbar.setProgress(100);
			}else{
				pbar.setProgress(x);
			}			
		}
	}
	
    /**
     * Page scripts call these methods through jsproxy. The WebView runs them on its own background
     * thread, not the UI thread.
     */
    public final class JS {
    	@JavascriptInterface
    	public void openImage(String img) {
    		String []str = new String[] {img};
			Intent intent = new Intent();
			intent.putExtra("imgs", str);
			intent.putExtra("sbhide", false);
			intent.setClass(getContext(), ImageGalleryActivity.class);
			getContext().startActivity(intent);
    	}
    	@JavascriptInterface
    	public void onClick(String word) {
    		MyApp app = (MyApp)getContext().getApplicationContext();
    		Intent it = new Intent(); 
    		it.setClass(getContext(), DiscoverActivity.class);
    		Bundle b = new Bundle();
    		b.putString("words", word);
    		b.putString("quid", app.getStr(R.string.key_user_uid));
    		// Every "ori" substring in the stored avatar URL is replaced by "256".
    		b.putString("avatar", app.getStr(R.string.key_user_avatar).replace("ori", "256"));
    		b.putString("nick", app.getStr(R.string.key_user_nick));		
    		b.putInt("type",0);
    		it.putExtras(b);
    		getContext().startActivity(it);
    	}
    }
    
	/**
	 * shouldOverrideUrlLoading always returns true, so the WebView never navigates by itself. Each
	 * prefix test with indexOf == 0 works like startsWith.
	 */
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.indexOf("http://site.example/tag") == 0) {
				Intent it = new Intent();
				it.setClass(getContext(), ConversationActivity.class);
				Bundle b = new Bundle();
				// The text after the prefix is the tag id, e.g. ".../tag/123" gives "123".
				b.putString("tid", url.substring("http://site.example/tag/".length()));
				it.putExtras(b);
				getContext().startActivity(it);
			} else if (url.indexOf("http://site.example/cont") == 0) {
				Intent it = new Intent();
				it.setClass(getContext(), ContActivity.class);
				Bundle b = new Bundle();
				b.putString("cid", url.substring("http://site.example/cont/".length()));
				it.putExtras(b);
				getContext().startActivity(it);
			} else if (url.indexOf("easymap://") == 0) {
				MyApp app = (MyApp)getContext().getApplicationContext();
				// The structured map is built from the stripped fulltext and handed over through
				// app storage under key_transfer_map, not through the intent.
				app.setStr(R.string.key_transfer_map, 
						Structure.structurelizeData(Html.fromHtml(fulltext).toString()).toString());
				getContext().startActivity(
						new Intent(getContext(), EasyMapActivity.class)
						.putExtra("sbhide", false)
						.putExtra("tid", tid));
			} else {
				// Other URLs go to an external app. If no app can handle them, the error is logged
				// and ignored.
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					getContext().startActivity(it);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {	
			if(listener != null)
				listener.onPageFinished();
			// Turns network image loading back on once the page has finished.
			view.getSettings().setBlockNetworkImage(false);			
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {		
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
    }
	
}

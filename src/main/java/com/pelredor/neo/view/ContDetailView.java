/*
 * Shows one article in a WebView below a title, time and publisher header, with a progress bar
 * until the page finishes loading. setData renders stored HTML from a Cont, while setUrl loads a
 * live page and exposes a JSObject to it as "util". When a page finishes, the script posts an
 * encoded title heading plus the innerHTML of element 'img-content' back through util.getHtml.
 * That call rebuilds fulltext without script blocks and adds a source link. For WeChat URLs the
 * script first copies each image's data-src into src.
 */
package com.pelredor.neo.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.model.Cont;
import com.pelredor.neo.utils.Util;

import java.util.Locale;

public class ContDetailView extends LinearLayout {
    private WebView mWebView ;
    private TextView title,time,puber ;
    private ProgressBar pbar ;
	/**
	 * Article HTML, written by setData, by getHtml after a page finishes, or by the title-link
	 * fallback in onReceivedTitle.
	 */
	public String fulltext ;
	public String url ;
	/**
	 * Both are set only by setUrl and never reset to false, so a view that once loaded a WeChat
	 * URL keeps rewriting images on later pages.
	 */
	public boolean loadurl,frwechat ;
	public String searchword ;

	
	public ContDetailView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head_contdetail, null) ;
		addView(mContainer, lp);
		
		MyApp myApp = (MyApp)context.getApplicationContext() ;
		mWebView = (WebView) mContainer.findViewById(R.id.webView) ;
		((TextView) mContainer.findViewById(R.id.arrowcenter)).setTypeface(myApp.getTypeface()) ;
		// Searches this view's own tree, which already holds the inflated container added above.
		pbar = (ProgressBar) findViewById(R.id.progressBar) ;
        
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false) ;
		mWebView.getSettings().setUseWideViewPort(false) ;
	    mWebView.getSettings().setJavaScriptEnabled(true);
        pbar.setVisibility(View.VISIBLE);
	    
	    mWebView.setDownloadListener(new MyWebViewDownloadListener());  
   	    mWebView.setWebChromeClient(new WebChromeClient(){
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	        	// setUrl and setData start the bar at 10, so early reports of 10 or less are
	        	// ignored and the bar never moves back below its start.
	        	if(newProgress>10) pbar.setProgress(newProgress);
	            super.onProgressChanged(view, newProgress);
	        }
	        
	        @Override
	        public void onReceivedTitle(WebView view, String pagetitle) {
	        	// Only the setUrl path takes the page title; setData pages keep the Cont title.
	        	if(loadurl && url!=null){
		        	title.setText(pagetitle);
		        	if(fulltext==null) fulltext = "<a href=\""+url+"\" target=\"_blank\">"+title.getText().toString()+"</a>";
	        	}
	            super.onReceivedTitle(view, pagetitle);
	        }  
	    });
   	 
	    mWebView.setWebViewClient(new WebViewClient(){
	        @Override
	        public void onReceivedError(WebView view, int errorCode,
	                String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }

	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	pbar.setVisibility(View.GONE);
	        	// Appended to every injected script; being empty, it adds nothing.
	        	String jscode = "" ;
	        	if(frwechat){
	        		// WeChat articles keep the real image address in data-src
	            	mWebView.loadUrl("javascript:var len = document.images.length;"
	                        + "for(i=0;i <len;i++){myimg = document.images[i];"
                        	+ "var src = myimg.getAttribute('data-src');"
                        	+ "if(src){myimg.setAttribute('src',src);}"
                        	+ "}" + jscode);
	        	}
	       		// The title is HTML-encoded for the markup, then made into a JS literal, so quotes
	       		// or angle brackets in it cannot end the script string.
	       		String heading = "<h2>" + TextUtils.htmlEncode(title.getText().toString()) + "</h2>";
	       		mWebView.loadUrl("javascript:window.util.getHtml(" + toJsString(heading) + "+document.getElementById('img-content').innerHTML);" + jscode);
	       		super.onPageFinished(view, url) ;
	        }
	    });
	    
	    // Assigned after the clients are set; that is enough because callbacks only fire once a
	    // load starts, after construction.
	    title = (TextView) mContainer.findViewById(R.id.title) ;
	    time = (TextView) mContainer.findViewById(R.id.time) ;
	    puber = (TextView) mContainer.findViewById(R.id.puber) ;
	}

	public void setUrl(String url){
		setUrl(url, null) ;
	}
	
	
	@SuppressLint("JavascriptInterface") 
	public void setUrl(String url,String searchword){
		this.searchword = searchword ;
		this.loadurl = true ;
    	this.url = url ;
    	// indexOf > 0 needs the host after position 0, which holds for any URL that starts with a
    	// scheme.
    	if(url.indexOf("mp.weixin.qq.com")>0) frwechat = true ;
    	// Registered before loadUrl so window.util exists when onPageFinished runs getHtml.
    	mWebView.addJavascriptInterface(new JSObject(), "util");
        pbar.setProgress(10);
        mWebView.loadUrl(url);
        mWebView.getSettings().setBuiltInZoomControls(true);
	}
	
	public void setData(Cont cont){
		pbar.setProgress(10);
		time.setText(cont.getTime()) ;
		title.setText(cont.getTitle()) ;
		fulltext = cont.getCont() ;
		// Any network state other than mobile passes true, which selects Util.afterImgJs instead
		// of Util.preImgJs.
		mWebView.loadDataWithBaseURL(null, getHTML(fulltext,((MyApp)getContext().getApplicationContext()).haveNetWork()!=MyApp.NET_MOBILE),
                "text/html", "utf-8", null);
		puber.setText(cont.getPuber()) ;
	}

	private static String toJsString(String s){
		StringBuilder sb = new StringBuilder("'");
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(Character.isLetterOrDigit(c) || c==' ') sb.append(c);
			else sb.append(String.format(Locale.US, "\\u%04x", (int) c));
		}
		sb.append("'");
		return sb.toString();
	}

	/**
	 * Wraps the content in a page that links the asset stylesheet and calls ResizeImages on body
	 * load; dealimg picks which Util image script goes in the head.
	 */
	private String getHTML(String cont,boolean dealimg){
		StringBuffer sb = new StringBuffer() ;
		sb.append("<!DOCTYPE html>" + "<html>"
				+ "<link rel=\"stylesheet\" href=\"file:///android_asset/style.css\">" + "<head>");
		// With null content neither the image script nor a body is added, leaving an empty page.
		if(cont!=null){
			sb.append(dealimg?Util.afterImgJs():Util.preImgJs());
		}
		sb.append("</head>" + "<body onload=\"ResizeImages()\">");
		if(cont!=null){
			sb.append(cont);
		}
		sb.append("</body>" + "</html>");
		return sb.toString() ;
	}
	

	public class MyWebViewDownloadListener implements DownloadListener {  
        @Override  
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {  
        	((MyApp)getContext().getApplicationContext()).Tip(R.string.tip_download);
            // The download URL goes to any app that handles ACTION_VIEW; the host context is then
            // cast to Activity and finished, so it must be one.
            Uri uri = Uri.parse(url);  
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
            getContext().startActivity(intent);  
            ((Activity)getContext()).finish() ;
        }  
    }
	
	public class JSObject{  
        public void getHtml(String html){
        	// The non-greedy pattern removes each script element with its body; an empty
        	// <script></script> pair stays, since [\s\S]+? needs at least one character.
        	fulltext = html.replaceAll("<script[^>]*>[\\s\\S]+?</script>", "") ;
        	// Appends a link back to the loaded url with the fixed label.
        	fulltext += "<a href=\""+url+"\" target=\"_blank\">原文来自</a>" ;
        	Log.v("-------测试--------",fulltext) ;
        }
    }
	
}

/*
 * Shows one saved offline entry full screen, with its tags and content rendered as HTML in a
 * WebView. The row is looked up in the "offline" table by the "_id" extra. If no row has that id,
 * every stored id is listed in a tip instead. getHTML builds the page from the row's content and
 * tags, writes a copy through FileUtils.writeFile, and returns the markup for loading.
 */
package com.pelredor.neo;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.round.RoundedImageView;
import com.pelredor.neo.Utils.FileUtils;
import com.pelredor.neo.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineTagActivity extends BaseSlideBackActivity implements View.OnClickListener {
	private RoundedImageView avatar;
	private TextView nn;
	private TextView time;
	private long _id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag are set before super.onCreate and setContentView,
		// because a window feature has to be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_offline_tag);
		MyApp myApp = (MyApp) getApplicationContext();
		DBManager db = DBManager.getInstance(myApp);
		
		Bundle b = getIntent().getExtras();
		// Without an "_id" extra, nothing is queried and the layout stays empty.
		if(b != null && b.containsKey("_id")){
			_id = b.getLong("_id");
			
			Cursor c = db.getmDB().query("offline", new String[] { "_id", "tags", "cont", "priv", "imgs", "time" }, "_id=" + _id, null, null, null, null);
			c.moveToFirst();
			if(c.getCount() == 0){
				c.close();
				// The fallback query reads all rows only to build a diagnostic. For example, a
				// request for id 5 with rows 1 and 2 stored shows "req_id=5 ,_id=1 ,_id=2".
				c = db.getmDB().query("offline", new String[] { "_id", "tags", "cont", "priv", "imgs", "time" }, null, null, null, null, null);
				String msg = "req_id=" + _id;
				c.moveToFirst();
				while (!c.isAfterLast()){
					msg += " ,_id=" + c.getLong(c.getColumnIndex("_id"));
					c.moveToNext();
				}
				c.close();
				Tip(msg);
			}else{
				WebView mWebView = (WebView) findViewById(R.id.reason);
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				// 启用DOM storage API功能
				mWebView.getSettings().setDomStorageEnabled(true);
				// 启用Database storage API功能
				mWebView.getSettings().setDatabaseEnabled(true);
				// 启用Application Caches API功能
				String cacheDirPath = getExternalCacheDir().getAbsolutePath();
				mWebView.getSettings().setDatabasePath(cacheDirPath);
				mWebView.getSettings().setAppCachePath(cacheDirPath);
				mWebView.getSettings().setAppCacheEnabled(true);
				// 启用 JavaScript
				mWebView.getSettings().setJavaScriptEnabled(true);
				// 允许 JavaScript 自动打开窗口
				mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
				mWebView.setWebViewClient(new WebViewClient());
				mWebView.setWebChromeClient(new WebChromeClient());
				
				String html = getHTML(c.getString(c.getColumnIndex("cont")), c.getString(c.getColumnIndex("tags")));
				// Relative references in the generated page resolve against this base URL, while
				// the stylesheet and face images use absolute file URLs.
				mWebView.loadDataWithBaseURL("file:///mnt/sdcard/pelredor/offline", html, "text/html", "utf-8", null);
				c.close();
			}
		}
	}

	/**
	 * Content that Util.hasTAG says has no markup gets links converted by Util.url2Html and
	 * newlines turned into <br>. Content that already has markup is used as is.
	 */
	private String getHTML(String cont, String tags) {
		if (cont != null && !Util.hasTAG(cont)) {
			cont = Util.url2Html(cont);
			cont = cont.replaceAll("\n", "<br>");
		}
		StringBuffer sb = new StringBuffer();
		sb
				.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\"><link rel=\"stylesheet\" href=\"file:///android_asset/style.css\">");
		sb.append("</head><body>");
		// Full-width commas are turned into ASCII commas before splitting. For example, "a，b"
		// becomes two HTML-encoded tag spans joined by ",". A tags value with no comma gives a
		// single span.
		String[] tagsarr = tags.replaceAll("，", ",").split(",");
		String tagsunit = "";
		for (int i = 0; i < tagsarr.length; i++) {
			tagsunit += "<span class=\"tagitem\">" + TextUtils.htmlEncode(tagsarr[i]) + "</span>" + (i == tagsarr.length - 1 ? "" : ",");
		}
		sb.append("<div class=\"tagsbox\">" + tagsunit + "</div>");
		if (cont != null) {
			cont = "<div style=\"padding:0 10px\">" + cont + "</div>";
			// Each bracketed token, ending in m or f before the closing bracket, is looked up in
			// Util.faceMap. A hit is replaced by a 24-pixel img tag. A miss is left in place,
			// because appendReplacement or appendTail copies that text later.
			Pattern pattern = Pattern.compile("\\[.[\u4e00-\u9fa5]{0,4}?(m|f)\\]");
			Matcher matcher = pattern.matcher(cont);
			StringBuffer sbr = new StringBuffer();
			String tmp = null;
			while (matcher.find()) {
				tmp = Util.faceMap.get(matcher.group());
				if (tmp != null) {
					matcher.appendReplacement(sbr, "<img class=\"face\" src=\"file:///android_res/drawable/" + tmp + "\" width=\"24\"/>");
				}
			}
			matcher.appendTail(sbr);
			sb.append(sbr.length() == 0 ? cont : sbr);
		}
		sb.append("</div></body></html>");
		FileUtils.writeFile(sb.toString(), "offlinetag");
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
	}
	
}

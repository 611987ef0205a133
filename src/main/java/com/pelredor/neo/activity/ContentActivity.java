/*
 * Shows one item whose id arrives as the "cid" extra, or a raw web page when cid equals NO_CID.
 * For a real id it GETs content/display and renders the returned HTML into a WebView, with inline
 * CSS and an image-resizing script. It also fills the fav count, the comment-count button and the
 * read-helper button. In web-page mode it loads the "url" extra directly and hides the like, share
 * and comment controls. Button clicks toggle the favourite by POST, or open the writing, sharing,
 * read-helper or comment screens. onNewIntent repeats the onCreate path for the new extras.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentActivity extends BaseEndActivity {

	private static final String TAG = "ContentActivity";
	/**
	 * Sentinel cid meaning there is no server item; the screen then shows the page at the "url"
	 * extra.
	 */
	public static final String NO_CID = "-1";
	TextView tv_pageTitle;
	ImageView iv_like,iv_addTag,btn_read;
	ProgressBar pbar;
	boolean isFaved, isLongEssay;
	String cid,shareStr,reasonStr,contUrl,essayStr;
	Button btn_tagList;
	WebView wv;
	TextView tvFavSum;
	TextView tvNoComments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_content);
		processData();
		setView();
		// processData must run before setView, because setView branches on cid; visitWebPage needs
		// the WebView that setView assigns.
		if (cid.equals(NO_CID)) {
			visitWebPage();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before navigating, so one new comment opens the comment page only
		// once.
		if (app.getSpBoolean(R.string.key_has_new_comment)) {
			app.setSpBoolean(R.string.key_has_new_comment, false);
			visitCommentPage();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes processData, which reads getIntent, see the new
		// extras.
		setIntent(intent);
		this.processData();
		setView();
		if (cid.equals(NO_CID)) {
			visitWebPage();
		}
	}

	private void processData() {
		// Callers must supply extras containing "cid"; in web-page mode they also supply "url" and
		// "reason".
		Bundle b = this.getIntent().getExtras();
		this.cid = b.getString("cid");
		MLog.i(TAG, "cid=" + this.cid);
		if (!cid.equals(NO_CID)) {
			loadBasic();
		} else {
			this.contUrl = b.getString("url");
			this.reasonStr = b.getString("reason");
		}
	}

	private void setView() {
		// All right-side buttons are hidden first; btn_right_text is then shown again as the
		// comment-count button.
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);//用作tag列表的位置
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		btn_tagList = (Button) findViewById(R.id.btn_right_text);
		btn_tagList.setVisibility(View.VISIBLE);
		btn_tagList.setOnClickListener(this);
		btn_read = (ImageView) findViewById(R.id.btn_read);
		btn_read.setOnClickListener(this);
		
		pbar = (ProgressBar) findViewById(R.id.pbar);
		wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setUseWideViewPort(false);
		wv.getSettings().setJavaScriptEnabled(true);

		TextView tv_pageTitle = (TextView) findViewById(R.id.bar_title);
		tv_pageTitle.setText(getString(R.string.page_title_content));

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		tvFavSum = (TextView) findViewById(R.id.favSum);
		iv_like = (ImageView) findViewById(R.id.btn_like);
		iv_addTag = (ImageView) findViewById(R.id.btn_add_tag);
		iv_addTag.setOnClickListener(this);
		iv_like.setOnClickListener(this);
		// In web-page mode the progress bar shows on every progress change and hides when the page
		// finishes. A load error only shows a toast.
		if (cid.equals(NO_CID)) {
			btn_tagList.setVisibility(View.GONE);
			iv_like.setVisibility(View.INVISIBLE);
			btn_read.setVisibility(View.GONE);
			findViewById(R.id.line0).setVisibility(View.INVISIBLE);
			findViewById(R.id.line1).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_share).setVisibility(View.INVISIBLE);
			
			wv.requestFocus();
			wv.setBackgroundColor(this.getResources().getColor(R.color.bg_webiview));
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					pbar.setVisibility(View.VISIBLE);
					pbar.setProgress(newProgress);
				}
			});
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
					Utils.getInstance().makeToast(R.string.feedback_fail_to_load_webpage);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					pbar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	private void loadBasic() {
		RequestParams p = new RequestParams();
		p.put("cid", this.cid);	
		// Id 0 is DIALOG_LOADING; both callbacks remove it, so the spinner never stays up after a
		// reply.
		this.showDialog(0);
		Web.executeGet(Web.getBaseUrl() + "content/display", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						ContentActivity.this.removeDialog(0);
						ContentActivity.this.setEssayInfo(json);
					}
					
					@Override
					public void onFail(String arg1) {
						ContentActivity.this.removeDialog(0);
					}
				});
	}
	
	/**
	 * Expects a "content" object with title, cont, fav, cms, url, puber and isFav. A missing key
	 * throws JSONException, which is caught and shown as a toast. Fields set before the failing
	 * key keep their new values.
	 */
	private void setEssayInfo(JSONObject json){
		JSONObject j;
		try {
			j = json.getJSONObject("content");
			
			this.shareStr = this.getString(R.string.attach_bracket_left)
					+ j.getString("title") + this.getString(R.string.attach_bracket_right)
					+ Str.removeHtml(j.getString("cont"))
					+ getString(R.string.info_share_source);
			this.tvFavSum.setText("(" + j.getString("fav") + ")");
			String btnTagStr = getString(R.string.btn_pelredor);
			// The comment count replaces the "x" placeholder in the button text, capped for
			// display: 12 shows "12", 150 shows "99+".
			int num = Integer.parseInt(j.getString("cms"));
			if (num > 99) {
				btnTagStr = btnTagStr.replace("x", "99+");
			} else {
				btnTagStr = btnTagStr.replace("x", num + "");
			}
			btnTagStr = btnTagStr.replace("x", btnTagStr);
			this.btn_tagList.setText(btnTagStr);
			
			this.contUrl = j.getString("url");
			// Counts length after stripping HTML, so markup does not count: 600 characters of text
			// enables the read button, 400 hides it.
			this.isLongEssay = Str.removeHtml(j.getString("cont")).length() > 500 && !this.cid.equals(ContentActivity.NO_CID);
			
			this.essayStr = j.getString("cont");
			
			if (this.isLongEssay) {
				btn_read.setVisibility(View.VISIBLE);
			} else {
				btn_read.setVisibility(View.GONE);
			}
			String wvstr = j.getString("cont");
			wvstr = this.getCss() + this.ImgJs() + "<h1>"
					+ j.getString("title") + "</h1>"
					+ "<p>来自："
					+ j.getString("puber") + "，<a href='"
					+ this.contUrl + "'>原文链接</a></p>"
					+ wvstr;
			// The page is loaded as UTF-8 HTML with no base URL; only the source link in the
			// header points outside.
			wv.loadDataWithBaseURL(null, wvstr,
					"text/html", "utf-8", null);
			isFaved = j.getBoolean("isFav");
			this.alterFav();
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.getInstance().makeToast(R.string.feedback_fail_to_load_webpage);
		}
	}
	
	private String getCss(){
		return "<style>img{max-width:100%;}p,span{font-size:1.05em !important;color: #3f484f;}body{word-wrap: break-word;overflow: hidden; color: #3f484f;margin:0 auto; padding:4px;}</style>";
	}
	
	/**
	 * Builds a script that runs on DOMContentLoaded. It caps image width at (screen.width - 16) /
	 * density + 0.5 CSS pixels. With screen.width 360 and density 2.0 the cap is 172.5. Wider
	 * images get that width and a proportionally scaled height; narrower ones lose both
	 * attributes, and inline sizes are cleared.
	 */
	private String ImgJs() {
	    DisplayMetrics dm = new DisplayMetrics();
	    float r = getApplicationContext().getResources().getDisplayMetrics().density;
		String s = "<script type=\"text/javascript\">" +
	            "function ResizeImages(){" +
	            "var myimg,oldwidth; " +
	            "var maxwidth=(screen.width-16)/"+r+"+0.5; " +
	            "var len = document.images.length;" +
	            "for(i=0;i <len;i++){" +
	            "myimg = document.images[i];" +
	            "if(myimg.width>maxwidth){" +
	            "myimg.setAttribute('width',maxwidth);" +
	            "myimg.setAttribute('height',(myimg.height*maxwidth/myimg.width));" +
	            "}else{" +
	            "myimg.removeAttribute('width');" +
	            "myimg.removeAttribute('height');" +
	            "}" +
	            "myimg.style.width  = '';"+
	            "myimg.style.height = '';" +
	            " }" +
	        " };" +
	        "if(true){" +
	        "function DOMContentLoaded(){ResizeImages();}" +
	        "document.addEventListener( 'DOMContentLoaded', DOMContentLoaded, false );" +
	        "}" +
	    "</script>";
	    return s;
	}

	private void visitWebPage() {
		wv.loadUrl(contUrl);
	}

	private void alterFav() {
		if (isFaved) {
			iv_like.setImageResource(R.drawable.btn_liked);
		} else {
			iv_like.setImageResource(R.drawable.btn_tolike);
		}
	}
	
	/**
	 * Relies on the "(n)" format written by setEssayInfo: it drops the first and last characters,
	 * so "(7)" becomes 7, then "(8)" after an add.
	 */
	private void changeFavSum(boolean isAdd) {
		String sum = tvFavSum.getText().toString();
		int i = Integer.parseInt(sum.substring(1, sum.length() - 1));
		if (isAdd) {
			i++;
		} else {
			i--;
		}
		tvFavSum.setText("(" + i + ")");
	}

	private void favContent() {
		RequestParams p = new RequestParams();
		p.put("cid", this.cid);
		// Sends the requested new state, the opposite of isFaved. isFaved flips only in the
		// success callback, so a failure leaves both icon and count unchanged.
		p.put("isFav", isFaved ? "false" : "true");
		this.showDialog(0);
		Web.executePost(Web.getBaseUrl() + "fav/content", p, new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						ContentActivity.this.removeDialog(0);
						// These calls run before isFaved is flipped below, so !isFaved here still
						// means "now favourited".
						Utils.getInstance().updateFavNum(!ContentActivity.this.isFaved);
						ContentActivity.this.changeFavSum(!ContentActivity.this.isFaved);
						if (!isFaved) {
							Utils.getInstance().makeToast(R.string.feedback_success_fav);
						} else {
							Utils.getInstance().makeToast(R.string.feedback_success_cancel_fav);
						}
						// Flags lists elsewhere to reload their favourites.
						app.setSpBoolean(R.string.key_has_new_fav_for_list, true);
						isFaved = !isFaved;
						ContentActivity.this.alterFav();
					}
					
					@Override
					public void onFail(String arg1) {
						ContentActivity.this.removeDialog(0);
					}
				});
	}
	
	private void writePelredor() {
		Intent intent = new Intent(this, AttachActivity.class);
		Bundle b = new Bundle();
		// The writing screen gets either the web page's url and reason, or the item's cid, marked
		// by forWebPage or forContent.
		if (cid.equals(NO_CID)) {
			b.putBoolean("forWebPage", true);
			b.putString("url", contUrl);
			b.putString("reason", reasonStr);
		} else {
			b.putBoolean("forContent", true);
			b.putString("cid", cid);
		}
		intent.putExtras(b);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_like:
			favContent();
			break;
		case R.id.btn_add_tag:
			writePelredor();
			break;
		case R.id.btn_share:
			this.shareContent();
			break;
		case R.id.btn_read: //阅读助手
			this.openReadHelper();
			break;
		case R.id.tv_nocomment:
			this.writePelredor();
			break;
		case R.id.btn_back:
			finish();
			break;
		// btn_right_text is the comment-count button set up in setView.
		case R.id.btn_right_text:
			visitCommentPage();
			break;
		default:
			break;
		}
	}

	private void openReadHelper() {
		Intent intent = new Intent(this, OutLineActivity.class);
		Bundle b = new Bundle();
		b.putString("cid", this.cid);
		b.putString("url", this.contUrl);
		b.putString("essay", this.essayStr);
		b.putInt("type", 1);
		intent.putExtras(b);
		startActivity(intent);
	}

	private void visitCommentPage() {
		Intent intent = new Intent(this, ContentCommentActivity.class);
		Bundle b = new Bundle();
		b.putString("cid", cid);
		intent.putExtras(b);
		startActivity(intent);
	}

	private void shareContent() {
		// shareStr stays null in web-page mode and until setEssayInfo succeeds, so the share
		// button does nothing then.
		if (this.shareStr == null) {
			return;
		}
		String str = this.shareStr;
		// Long text is cut to 90 characters plus "..." and the source note, then the item link
		// with cid is appended. A 200-character shareStr becomes 90 characters plus the suffix.
		if (str.length() > 90) {
			str = str.substring(0, 90) + "..." + getString(R.string.info_share_source);
		}
		str += "http://www.notes.example/cont/" + this.cid;
		Intent i = new Intent(Intent.ACTION_SEND);  
        i.setType("text/plain");  
        i.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.attach_share));  
        i.putExtra(Intent.EXTRA_TEXT, str);  
        this.startActivity(Intent.createChooser(i, this.getString(R.string.attach_share_to)));
	}
}

/*
 * Composes a tag post, which is a tag list plus rich HTML content, and sends it to the tag API,
 * either as a new post, as an edit of an existing tag, or as a comment on a cid. onCreate wires
 * the formatting toolbar, the recent-tag links and a Handler. The content itself is filled in only
 * after the web editor reports its first load, from intent extras, a saved draft or shared text
 * and images. On send, local images found in the HTML are uploaded one at a time through
 * AsyncUploadImg, and a large "preface" image goes first. Each onComplete reply posts a Handler
 * message that starts the next upload, or postTag once none are left. Drafts live in the app's
 * key_tmp_* settings until a post succeeds or the user discards them.
 */
package com.pelredor.neo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.interfaces.PostImageListener;
import com.pelredor.neo.model.Tag;
import com.pelredor.neo.utils.AsyncCrawl;
import com.pelredor.neo.Utils.FileUtils;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.MagicFileChooser;
import com.pelredor.neo.utils.TokenManager;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.MyScrollView;
import com.pelredor.neo.Views.NoLineClickSpan;
import com.pelredor.neo.Views.RichEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagNowActivity extends BaseActivity implements
		View.OnClickListener, MyApp.ReqListenner, LocationListener, PostImageListener,
		View.OnKeyListener, NoLineClickSpan.Callback, RichEditor.OnTextChangeListener,
		RichEditor.AfterWebInitialLoadListener, MyScrollView.OnScrollListener {

	/**
	 * Handler message codes. UPLOAD_IMG and UPLOAD_PREFACE_SUCCESS both continue the upload chain,
	 * the two fail codes show a tip and drop the loading mask, and SEND_TAG posts directly.
	 */
	private static final int UPLOAD_IMG = 8193;
	private static final int UPLOAD_IMG_FAIL = 8194;
	private static final int SEND_TAG = 8195;
	private static final int ADD_CONT_BUNDLE = 8196;
	private static final int ADD_CONT_SCRIPT = 8197;
	private static final int ADD_CONT_COMMON = 8198;
	private static final int UPLOAD_PREFACE_SUCCESS = 8199;
	private static final int UPLOAD_PREFACE_FAIL = 8200;
	public static final int GET_IMAGE_VIA_CAMERA = 1001;
	public static final int GET_IMAGE_VIA_ALBUM = 1002;
	/**
	 * JPEG quality on Bitmap.compress's 0–100 scale, used when bitmapToFile writes a picked or
	 * downscaled image to disk.
	 */
	public static final int IMAGE_QUALITY = 85;
	private EditText et_tag;
	private boolean isLoading;
	private MyApp app;
	private TextView tv_info;
	private Handler handler;
	/**
	 * Set by onLocationChanged as "latitude,longitude". It is sent as the latlng parameter only
	 * once a fix has arrived.
	 */
	private String latlng;
	public ArrayList<String> imgs;
	/**
	 * Comma-separated recent tags as stored by saveRecentTags, read once in onCreate to build the
	 * clickable list.
	 */
	private String recentTags;
	private TokenManager tm;
	/**
	 * A non-null tid means an existing tag is being edited. getUrl then targets tag/edit, and
	 * postTag sends "content" and "tid" instead of "cont".
	 */
	private String tid;
	/**
	 * Sent as the "private" parameter, toggled from the menu, and it picks the lock or unlock icon
	 * in onCreateOptionsMenu.
	 */
	private boolean isPriv;
	/**
	 * isedit and isNoJump decide what finish(JSONObject) does after a successful post: close
	 * quietly, close with a share tip, or open TagsListActivity.
	 */
	private boolean isedit;
	private boolean isNoJump;
	private ActionBar actionBar;
	private boolean hasScript;
	/**
	 * Editor HTML kept across callbacks. It is built from the cid extras or captured in
	 * onBackPressed, and the draft dialogs only blank the editor when it is still null.
	 */
	private String cont;
	private RichEditor mEditor;
	/**
	 * API level 18 or higher, which gates EXTRA_ALLOW_MULTIPLE in selectImage and reading several
	 * picks from ClipData in onActivityResult.
	 */
	private boolean isJellyBeanMr2 = Build.VERSION.SDK_INT >= 18;
	/**
	 * Filled by setColorBtns in the order black, white, red, orange, gray. setCurrentColorBtn
	 * indexes into it and into its drawable arrays by that same position.
	 */
	private ImageView[] bar_colors = new ImageView[5];
	private MyScrollView sv;
	private View extracont;
	private TextView tv_up2top;
	
	//list of image waiting to upload
	private List<UpImage> upImgArr = new ArrayList<UpImage>();
	/**
	 * When set from the "cid" extra, getUrl targets comment/content ahead of any tid, and postTag
	 * adds a cid parameter.
	 */
	private String cid;
	//number of images uploaded so far
	private int count_imgs = 0;

	/**
	 * Sets the title first, because a "tid" extra marks edit mode. anaIntent then runs before any
	 * views are bound, since it may hand off to WebToTagActivity and finish. The editor content is
	 * not touched here; onWebInitialLoad fills it later, and that path relies on the handler
	 * created at the end of this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApp) getApplicationContext();
		setContentView(R.layout.p_tagnow);

		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.action_tagnow);
		Bundle b = getIntent().getExtras();
		if(b != null && b.containsKey("tid")){
			actionBar.setTitle(R.string.nav_tagedit);
		}
		supportInvalidateOptionsMenu();
		app.getStr(R.string.key_user_uid);
		tm = new TokenManager();
		anaIntent();
		// The tutorial overlay is shown only while the key_init_tagnow flag is false. The flag is
		// set right away, so it appears on a single launch; tapping it hides it through onClick.
		if (!app.getBool(R.string.key_init_tagnow)) {
			Util.setSvgContForMaskTutorial(this, R.raw.tutorial_tagnow,
					R.id.intro);
			findViewById(R.id.intro).setOnClickListener(this);
			app.setBool(R.string.key_init_tagnow, true);
		}
		extracont = findViewById(R.id.extracont);
		extracont.setVisibility(View.GONE);
		sv = (MyScrollView) findViewById(R.id.sv);
		sv.setOnScrollListener(this);
		et_tag = (EditText) findViewById(R.id.et_tag);
		mEditor = (RichEditor) findViewById(R.id.cont_editor);
		mEditor.setEditorHeight(200);
		mEditor.setEditorFontSize(18);
		mEditor.setEditorFontColor(Color.BLACK);
		mEditor.setPadding(10, 10, 10, 10);
		// An alpha of zero makes the editor background fully transparent, so the layout behind
		// shows through.
		mEditor.setBackgroundColor(0x00FFFFFF);
		mEditor.setPlaceholder("点博正文...");
		mEditor.setOnTextChangeListener(this);
		mEditor.setOnWebInitialLoadListener(this);
		// These are icon-font buttons. setBtns gives each the app typeface and routes its taps to
		// onClick.
		int[] btnids = { R.id.bar_expand, R.id.bar_img, R.id.bar_list,
				R.id.bar_number, R.id.bar_dotline, R.id.bar_quote, R.id.bar_h1,
				R.id.bar_h2, R.id.bar_h3, R.id.bar_b, R.id.bar_i, R.id.bar_u,
				R.id.bar_bg_transparent, R.id.bar_bg_pink, R.id.bar_bg_green,
				R.id.bar_bg_blue, R.id.bar_bg_yellow };
		setBtns(new TextView[btnids.length], btnids);
		int[] colorbtnsid = { R.id.bar_black, R.id.bar_white, R.id.bar_red,
				R.id.bar_orange, R.id.bar_gray };
		setColorBtns(colorbtnsid, bar_colors);

		TextView tv_recent = (TextView) findViewById(R.id.tv_recent);
		tv_recent.setTypeface(app.getTypeface());
		IconDrawable d_recent = new IconDrawable(this,
				getString(R.string.icon_tag));
		d_recent.color(getResources().getColor(R.color.tagreen));
		tv_recent.setCompoundDrawables(d_recent, null, null, null);
		tv_recent.setCompoundDrawablePadding(8);
		tv_recent.setOnClickListener(this);

		tv_up2top = (TextView) findViewById(R.id.tv_up2top);
		tv_up2top.setTypeface(app.getTypeface());
		tv_up2top.setText(getString(R.string.icon_up2top));
		tv_up2top.setOnClickListener(this);

		recentTags = app.getStr(R.string.key_recent_tags);
		// The stored string is empty when no tag has been sent yet, and then the recent-tags
		// toggle is hidden.
		if (recentTags.equals("")) { // not exist
			tv_recent.setVisibility(View.GONE);
		} else {
			tv_recent.setVisibility(View.VISIBLE);
			TextView tv_rtags = (TextView) findViewById(R.id.tv_rtags);
			String[] rtagsarr = recentTags.split(",");
			for (String s : rtagsarr) {
				// Each tag is padded with one space on each side, so the click span covers
				// s.length() + 2 characters; for "cat" it spans 0..5 of " cat ". A tap reaches
				// GetClickedWord, which calls addTag.
				SpannableString sp = new SpannableString(" " + s + " ");
				sp.setSpan(new NoLineClickSpan(s, this), 0, s.length() + 2,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (tv_rtags.getText().toString().trim().equals("")) {
					tv_rtags.setText(sp);
				} else {
					tv_rtags.append(",");
					tv_rtags.append(sp);
				}
				// LinkMovementMethod is what lets the TextView pass taps to the ClickableSpans;
				// without it the tags would not respond.
				tv_rtags.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		tv_info = (TextView) findViewById(R.id.tv_loading_info);
		TextView loading = (TextView) findViewById(R.id.loading);
		loading.setAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
		loading.setTypeface(app.getTypeface());

		setLoading(false, null);
		// Upload callbacks and delayed content loads post here, so the next step runs on the
		// thread that created this Handler, the one running onCreate.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String s;
				Bundle b;
				switch (msg.what) {
				// A preface reply and a content-image reply both lead to uploadImages, which picks
				// the next pending image or calls postTag when none remain.
				case UPLOAD_IMG:
				case UPLOAD_PREFACE_SUCCESS:
					uploadImages();
					break;
				case UPLOAD_IMG_FAIL:
					// The tip text's "x" is replaced with the number of the upload that failed; if
					// the third image fails, "x" becomes "3".
					Tip(getString(R.string.tip_image_upload_fail_at).replace(
							"x", "" + count_imgs));
					setLoading(false, "");
					break;
				case UPLOAD_PREFACE_FAIL:
					Tip(getString(R.string.tip_preface_image_upload_fail));
					setLoading(false, "");
					break;
				case SEND_TAG:
					postTag();
					break;
				// Fills the fields from the starting intent's "tag" and "cont" extras, used when
				// editing a tag whose content was passed in.
				case ADD_CONT_BUNDLE:
					b = getIntent().getExtras();
					et_tag.setText(b.getString("tag"));
					mEditor.setHtml(b.getString("cont"));
					break;
				// Restores the saved draft. The tag text is appended to the field rather than
				// replacing it, and the privacy flag is restored too.
				case ADD_CONT_SCRIPT:
					et_tag.append(app.getStr(R.string.key_tmp_tag));
					mEditor.setHtml(app.getStr(R.string.key_tmp_cont));
					isPriv = app.getBool(R.string.key_tmp_ispriv);
					break;
				case ADD_CONT_COMMON:
					s = (String) msg.obj;
					mEditor.setHtml(s);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Shows or hides the full-screen loading mask. A null info keeps the previous message, and
	 * info is ignored when hiding.
	 */
	private void setLoading(boolean isloading, String info) {
		if (!isloading) {
			findViewById(R.id.loading_mask).setVisibility(View.GONE);
		} else {
			findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
			if (info != null) {
				tv_info.setText(info);
			}
		}
	}

	/**
	 * Marks button c with its "on" drawable and all others with "off". For example, c = 2
	 * highlights red; an index outside 0–4 leaves every button off.
	 */
	private void setCurrentColorBtn(int c) {
		int count = 0;
		int[] off = { R.drawable.circle_black, R.drawable.circle_white,
				R.drawable.circle_red, R.drawable.circle_orange,
				R.drawable.circle_gray };
		int[] on = { R.drawable.circle_black_on, R.drawable.circle_white_on,
				R.drawable.circle_red_on, R.drawable.circle_orange_on,
				R.drawable.circle_gray_on };
		for (ImageView iv : bar_colors) {
			iv.setBackgroundResource(count == c ? on[count] : off[count]);
			count++;
		}
	}

	/**
	 * ivs must be at least as long as ids. The first color, black, starts selected to match the
	 * editor's black font color.
	 */
	private void setColorBtns(int[] ids, ImageView[] ivs) {
		int len = ids.length;
		for (int i = 0; i < len; i++) {
			ivs[i] = (ImageView) findViewById(ids[i]);
			ivs[i].setOnClickListener(this);
		}
		setCurrentColorBtn(0);
	}

	/**
	 * Only the length of tvs is used to drive the loop over ids; the views are looked up by id and
	 * styled in place.
	 */
	private void setBtns(TextView[] tvs, int[] ids) {
		if (tvs.length != ids.length) {
			// do nothing;
		} else {
			int i = 0;
			for (TextView x : tvs) {
				TextView tv = (TextView) findViewById(ids[i]);
				tv.setTypeface(app.getTypeface());
				tv.setOnClickListener(this);
				i++;
			}
		}
	}

	/**
	 * Returns the index of the first image neither sent nor successful, or -1 once all are
	 * handled. With states [sent, pending, pending] it returns 1. onComplete sets isUpload on each
	 * reply, so every image is tried once per send.
	 */
	private int findFirstImageToUpload() {
		int count = 0;
		for (UpImage uimg : upImgArr) {
			// if there's images not uploaded
			if (!uimg.isUpload && !uimg.isUploadSuccess) {
				return count;
			}
			count++;
		}
		return -1;
	}

	/**
	 * Clears the state of any earlier attempt before scanning, so a retry rebuilds upImgArr from
	 * the current HTML. A false result from checkLocalImgs (null HTML, or a missing file after its
	 * tip) goes straight to postTag. HTML with no local images returns true, finds no preface, and
	 * reaches postTag through uploadImages.
	 */
	private void prepareToSendTags() {
		upImgArr.clear();
		count_imgs = 0;
		if (validateData()) {
			if (!checkLocalImgs(mEditor.getHtml())) {
				postTag();
			} else {
				// When an image qualifies as the preface it is uploaded first, under the "tag"
				// type. Its reply in onComplete then sends UPLOAD_PREFACE_SUCCESS to start the
				// content uploads.
				String preface = getPreface();
				if (getPreface() != null) {
					setLoading(true,
							getString(R.string.tip_uploading_preface_image));
					// The argument order is type, URL, token, local path, which is the order
					// AsyncUploadImg reads as params[0..3].
					new AsyncUploadImg().execute("tag", app
							.getStr(R.string.key_api_tag)
							+ "img/upload", app
							.getStr(R.string.key_user_token), preface);
				} else {
					uploadImages();
				}
			}
		}
	}

	/**
	 * Returns the first collected image wider than 640 and taller than 480 and flags it as the
	 * preface. An 800×600 image qualifies; a 1000×400 one does not. It uses the same rule as
	 * getPreface, so both find the same entry.
	 */
	private UpImage getPrefaceObj() {
		UpImage image = null;
		for (UpImage i : upImgArr) {
			if (i.size[0] > 640 && i.size[1] > 480) {
				i.isPreface = true;
				image = i;
				break;
			}
		}
		return image;
	}

	/**
	 * Same selection as getPrefaceObj, but it returns the local path, or null when no image passes
	 * 640×480 on both sides.
	 */
	private String getPreface() {
		String prefaceF = null;
		for (UpImage i : upImgArr) {
			if (i.size[0] > 640 && i.size[1] > 480) {
				i.isPreface = true;
				prefaceF = i.localFile;
				break;
			}
		}
		return prefaceF;
	}

	/**
	 * Starts a single upload and returns. The chain continues when onComplete posts UPLOAD_IMG,
	 * which calls back here, so uploads run strictly one after another. count_imgs is raised first
	 * so the progress tip reads 1, 2, 3….
	 */
	private void uploadImages() {
		int toUp = findFirstImageToUpload();
		if (toUp == -1) {
			postTag();
		} else {
			count_imgs++;
			setLoading(true, getString(R.string.tip_image_upload_tip).replace(
					"x", "" + count_imgs));
			new AsyncUploadImg().execute("content", app
					.getStr(R.string.key_api_tag)
					+ "img/upload", app.getStr(R.string.key_user_token),
					upImgArr.get(toUp).localFile);
		}
	}

	/**
	 * Merges the current tags in front of the stored list, removes duplicates by keeping each
	 * first occurrence, and caps the list at 20. With input "a b" and stored "b,c", this gives
	 * "a,b,b,c" and then "a,b,c".
	 */
	private void saveRecentTags() {
		MyApp myApp = (MyApp) getApplicationContext();
		String s = et_tag.getText().toString().trim();
		if (!s.equals("")) {
			// ASCII and full-width semicolons, full-width commas and spaces all become ASCII
			// commas, and line breaks are removed.
			s = s.replaceAll(";", ",").replaceAll("；", ",").replaceAll("，", ",")
					.replaceAll(" ", ",").replaceAll("\n", "")
					.replaceAll("\r", "");
			String exists = myApp.getStr(R.string.key_recent_tags);
			if (!exists.equals("")) {
				s = s + "," + exists;
			}
			String[] arr = s.split(",");
			// hm keeps the position of each tag's first appearance. Writing keys back into
			// resultarr at those positions restores the original order, and the null gaps left by
			// duplicates are skipped when joining.
			HashMap<String, Integer> hm = new HashMap<String, Integer>();
			int count = 0;
			for (String st : arr) {
				if (!hm.containsKey(st)) {
					hm.put(st, count);
				}
				count++;
			}
			Set<String> set = hm.keySet();
			String[] resultarr = new String[count];
			for (String key : set) {
				resultarr[hm.get(key)] = key;
			}
			String result = "";
			for (String key : resultarr) {
				if (key != null) {
					if (result.equals("")) {
						result = key;
					} else {
						result += "," + key;
					}
				}
			}
			// When there are more than 20 tags, the text is cut just after the twentieth comma.
			// The trailing comma is dropped again by String.split when onCreate reads the list
			// back.
			String[] tmp = result.split(",");
			if (tmp.length > 20) {
				int pos = 0;
				for (int i = 0; i < 20; i++) {
					pos = result.indexOf(",", pos) + 1;
				}
				result = result.substring(0, pos);
			}
			myApp.setStr(R.string.key_recent_tags, result);
		}
	}

	/**
	 * Returns the address stored by onComplete after the preface upload, or null when there was no
	 * preface or it has not come back.
	 */
	private String getPrefaceRemoteFile() {
		String prefaceRemoteFile = null;
		for (UpImage i : upImgArr) {
			if (i.prefaceRemoteFile != null) {
				prefaceRemoteFile = i.prefaceRemoteFile;
				break;
			}
		}
		return prefaceRemoteFile;
	}

	/**
	 * Runs after every upload has been handled. It records the recent tags, swaps each uploaded
	 * local path in the HTML for its remote address, and sends the form through app.postData,
	 * whose reply arrives at finish(JSONObject) or error().
	 */
	private void postTag() {
		saveRecentTags();
		String tags = et_tag.getText().toString().trim();
		String cont = mEditor.getHtml() == null ? "" : mEditor.getHtml().trim();
		cont = Util.removeExcessiveBlank(cont);
		if (upImgArr.size() > 0) {
			for (UpImage uimg : upImgArr) {
				if (uimg.remoteFile != null)
					cont = cont.replaceAll("(file://)?" + Pattern.quote(uimg.localFile),
							Matcher.quoteReplacement(uimg.remoteFile));
			}
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// Unlike saveRecentTags, this form turns semicolons into full-width commas before sending.
		params.put(
				"tag",
				tags.replaceAll(";", "，").replaceAll("；", "，").replaceAll("\n", "")
						.replaceAll("\r", ""));
		params.put("private", isPriv ? "true" : "false");
		// New posts and comments send "cont" with an optional cid and preface "image"; edits send
		// "content" and "tid".
		if (tid == null) {
			params.put("cont", cont);
			if (cid != null) {
				params.put("cid", cid);
			}
			String prf = getPrefaceRemoteFile();
			if (prf != null) {
				params.put("image", prf);
			}
		} else {
			params.put("content", cont);
			params.put("tid", tid);
		}
		if (latlng != null) {
			params.put("latlng", latlng);
		}
		String url = getUrl();
		// The request is sent only while the activity is not finishing, since its reply updates
		// this activity's views.
		if(!isFinishing() && url != null && params != null){
			app.postData(getUrl(), params, this);
			setLoading(true, getString(R.string.tip_tag_pushing));
		}
	}

	/**
	 * The precedence is cid first (comment/content), then tid (tag/edit), otherwise tag/add.
	 */
	private String getUrl() {
		return cid != null ? app.getStr(R.string.key_api_tag)
				+ "comment/content" : tid != null ? app
				.getStr(R.string.key_api_tag) + "tag/edit" : app
				.getStr(R.string.key_api_tag) + "tag/add";
	}

	/**
	 * Collects every local image referenced by the HTML into upImgArr, along with its pixel size.
	 * It returns true when the HTML is non-null and every referenced file exists. A missing file
	 * shows a tip and stops the scan early.
	 */
	private boolean checkLocalImgs(String html) {
		boolean checked = false;
		if (html != null) {
			checked = true;
			Pattern pt = Pattern.compile("<img[^>]+>");
			Matcher matcher = pt.matcher(html);
			ArrayList<String> arr = new ArrayList<String>();
			while (matcher.find()) {
				if(matcher.group().indexOf("http://") == -1 && matcher.group().indexOf("https://") == -1){
					arr.add(matcher.group());	
				}
			}
			if (arr.size() > 0) {
				Pattern p = Pattern.compile("(?<=[^-]src=\")[^\"]+(?=\")");
				for (String s : arr) {
					Matcher m = p.matcher(s);
					while (m.find()) {
						// RichEditor.insertImage writes a local image as a file:// address.
						String imgf = m.group().replaceFirst("^file://", "");
						File f = new File(imgf);
						// On the first missing file both loops stop. Entries added before it stay
						// in upImgArr until the next prepareToSendTags clears them.
						if (!f.exists()) {
							Tip(R.string.tip_local_img_missing);
							checked = false;
							break;
						} else {
							UpImage uimg = new UpImage();
							uimg.localFile = imgf;
							uimg.size = getImgSize(f.getAbsolutePath());
							upImgArr.add(uimg);
						}
					}
					if (!checked) {
						break;
					}
				}
			}
		}
		return checked;
	}

	/**
	 * Tags must be non-empty after trimming and at most 200 characters; each failure shows its own
	 * tip.
	 */
	private boolean validateData() {
		boolean isOk = true;
		if (et_tag.getText().toString().trim().equals("")) {
			Tip(R.string.tip_tag_empty);
			isOk = false;
		} else if (et_tag.getText().toString().trim().length() > 200) {
			Tip(R.string.tip_tag_toolong);
			isOk = false;
		}
		return isOk;
	}

	/**
	 * isLoading blocks a second request while one is pending, and both callbacks clear it. The
	 * edit form is filled from the tag/display reply for the current tid.
	 */
	public void loadData() {
		if (!isLoading) {
			isLoading = true;

			app.getDataWithTag("tag", app.getStr(R.string.key_api_tag)
					+ "tag/display?tid=" + tid, new MyApp.ReqListenner() {

				@Override
				public void finish(JSONObject response) {
					isLoading = false;
					if(isFinishing()){
						
					}else{
						try {
							// A reply carrying a "code" key is treated as an error and its "info"
							// text is shown. Otherwise the "tag" object fills the form.
							if (response.has("code")) {
								Tip(response.getString("info"));
							} else {
								String imgapi = app.getStr(R.string.key_api_img);
								JSONObject tagOBJ = response.getJSONObject("tag");
								Tag tagdata = new Tag(tagOBJ,
										app.haveNetWork() == MyApp.NET_MOBILE, imgapi);
								// Private is the inverse of the tag's public flag. Invalidating
								// the menu redraws the lock icon.
								isPriv = tagdata.isPub() ? false : true;
								supportInvalidateOptionsMenu();
								et_tag.setText(tagdata.getTag());
								mEditor.setHtml(tagdata.getCont());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void error() {
					isLoading = false;
					if(isFinishing()){
						
					}
				}
			});
		}
	}

	/**
	 * Runs in onCreate before the editor can take content. For share intents it refreshes the
	 * token and looks for a URL in the shared text; if one is found, extractAndCraw hands off and
	 * finishes. Content insertion for shares happens later in anaIntentAfterHtmlEditorLoad.
	 */
	private void anaIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (type != null) {
			isNoJump = false;
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if (type.startsWith("image/")) {
					tm.refreshToken(this);
					Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (uri != null) {
						Util.getImagePathFromURI(this, uri);
						String str = intent.getStringExtra(Intent.EXTRA_TEXT);
						extractAndCraw(str);
					}
				} else {
					tm.refreshToken(this);
					String str = intent.getStringExtra(Intent.EXTRA_TEXT);
					extractAndCraw(str);
				}
			} else if (intent.getAction().equals(Intent.ACTION_SENDTO)) {
				tm.refreshToken(this);
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String title = intent
							.getStringExtra(Intent.EXTRA_SUBJECT);
					String cont = intent.getStringExtra(Intent.EXTRA_TEXT);
					String str = title + cont;
					extractAndCraw(str);
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
					&& type.startsWith("image/")) {
				tm.refreshToken(this);
				ArrayList<Uri> imageUris = intent
						.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				ArrayList<String> tmpArr = new ArrayList<String>();
				if (imageUris != null) {
					for (Uri uri : imageUris) {
						String x = Util.getImagePathFromURI(this, uri);
						if (x != null) {
							tmpArr.add(x);
						}
					}
					if (tmpArr.size() > 0) {
						app.setStrArr(R.string.key_image_array, tmpArr);
						supportInvalidateOptionsMenu();
					}
				}
				String str = intent.getStringExtra(Intent.EXTRA_TEXT);
				extractAndCraw(str);
			}
		}
	}

	/**
	 * Called once the editor has loaded. Without a MIME type, the cases are: edit mode when tid
	 * exists, a fresh post when no draft is stored (filled from the clip or cid extras, or left
	 * blank), or a dialog offering the stored draft. With a type, the shared text and images go
	 * into the editor.
	 */
	private void anaIntentAfterHtmlEditorLoad(Intent intent) {
		if (null != intent) {
			Bundle b = getIntent().getExtras();
			if (b == null) {
				b = new Bundle();
			}
			String action = intent.getAction();
			String type = intent.getType();
			// The extras come from getIntent(), while action and type come from the intent passed
			// in. onWebInitialLoad passes getIntent(), so both are the same.
			if (type == null) {
				tid = b.getString("tid");
				if (tid != null) {
					isedit = true;
					if (b.containsKey("pub")) {
						isPriv = !b.getBoolean("pub", true);
					}
					isNoJump = true;
					supportInvalidateOptionsMenu();
					if (b.containsKey("needload")) {
						loadData();
					} else {
						// Edit content that arrived in the extras is applied 500 ms later through
						// ADD_CONT_BUNDLE rather than set directly. A "needload" extra fetches it
						// from the server instead.
						handler.sendEmptyMessageDelayed(ADD_CONT_BUNDLE, 500);
					}
				} else if (app.getStr(R.string.key_tmp_tag).equalsIgnoreCase("")
					&& app.getStr(R.string.key_tmp_cont).equalsIgnoreCase("")) {
					// A fresh post counts as one with no stored draft tag and no stored draft
					// content.
					if(b.containsKey("clip")){
						tm.refreshToken(this);
						Message msg = handler.obtainMessage();
						msg.what = ADD_CONT_COMMON;
						msg.obj = b.getString("clip");
						handler.sendMessageDelayed(msg, 500);
					}else if(b.containsKey("cid")){
						cid = b.getString("cid");
						// The comment content is a title heading followed by the body. getAutoTag
						// separately fills the tag field with the suggestions for this cid.
						cont = "<h1>" + b.getString("title") + "</h1>" + b.getString("cont");
						getAutoTag(cid);
						Message msg = handler.obtainMessage();
						msg.what = ADD_CONT_COMMON;
						msg.obj = cont;
						handler.sendMessageDelayed(msg, 500);
					}else{
						mEditor.setHtml("");
					}
				} else {
					// "OK" restores the draft through ADD_CONT_SCRIPT. "Cancel" wipes the draft
					// keys and the shared lists, and blanks the editor only if no cid content was
					// prepared.
					new AlertDialog.Builder(this)
							.setTitle("载入历史")
							.setMessage("您有上次自动保存的内容，是否载入？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									handler.sendEmptyMessage(ADD_CONT_SCRIPT);	
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									app.setStrArr(R.string.key_tag_atlist, null);
									app.setStrArr(R.string.key_image_array, null);
									supportInvalidateOptionsMenu();
									app.setBool(R.string.key_tmp_ispriv, false);
									app.setStr(R.string.key_tmp_cont, "");
									app.setStr(R.string.key_tmp_tag, "");
									if(cont == null){
										mEditor.setHtml("");
									}
								}
							}).create().show();
				}
			} else {
				// A shared item resets isNoJump, so a successful post opens TagsListActivity
				// afterwards.
				isNoJump = false;
				if (Intent.ACTION_SEND.equals(action) && type != null) {
					if (type.startsWith("image/")) {
						tm.refreshToken(this);
						Uri uri = (Uri) intent
								.getParcelableExtra(Intent.EXTRA_STREAM);
						if (uri != null) {
							String x = Util.getImagePathFromURI(this, uri);
							String str = intent
									.getStringExtra(Intent.EXTRA_TEXT);
							ArrayList<String> tmpArr = new ArrayList<String>();
							if (x != null) {
								tmpArr.add(x);
								app.setStrArr(R.string.key_image_array, tmpArr);
							}
							// Shared plain text is HTML-escaped before being put into the editor,
							// so text like "<b>" shows literally instead of becoming markup.
							mEditor.setHtml(plainTextToHtml(str));
							resizeImgAndInsert(tmpArr.toArray(new String[0]));
						}
						return;
					} else {
						tm.refreshToken(this);
						String str = intent.getStringExtra(Intent.EXTRA_TEXT);
						mEditor.setHtml(plainTextToHtml(str));
						return;
					}
				} else if (intent.getAction().equals(Intent.ACTION_SENDTO)) {
					tm.refreshToken(this);
					Bundle extras = intent.getExtras();
					if (extras != null) {
						String title = intent
								.getStringExtra(Intent.EXTRA_SUBJECT);
						String cont = intent.getStringExtra(Intent.EXTRA_TEXT);
						String str = title + cont;
						mEditor.setHtml(plainTextToHtml(str));
						return;
					}
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
						&& type.startsWith("image/")) {
					tm.refreshToken(this);
					ArrayList<Uri> imageUris = intent
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					ArrayList<String> tmpArr = new ArrayList<String>();
					if (imageUris != null) {
						for (Uri uri : imageUris) {
							String x = Util.getImagePathFromURI(this, uri);
							if (x != null) {
								tmpArr.add(x);
							}
						}
						if (tmpArr.size() > 0) {
							app.setStrArr(R.string.key_image_array, tmpArr);
							supportInvalidateOptionsMenu();
						}
					}
					String str = intent.getStringExtra(Intent.EXTRA_TEXT);
					mEditor.setHtml(plainTextToHtml(str));
					resizeImgAndInsert(tmpArr.toArray(new String[0]));
					return;
				}
			}
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * A null input stays null; "a<b" becomes "a&lt;b".
	 */
	private static String plainTextToHtml(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/**
	 * Puts cont into the editor, then clears the shared lists when no draft is stored, or offers
	 * the draft in the same dialog as anaIntentAfterHtmlEditorLoad.
	 */
	private void initLastEdit(){
		mEditor.setHtml(cont);
		if (app.getStr(R.string.key_tmp_tag).equalsIgnoreCase("")
				&& app.getStr(R.string.key_tmp_cont).equalsIgnoreCase("")) {
			MyApp myApp = (MyApp) getApplicationContext();
			myApp.setStrArr(R.string.key_tag_atlist, null);
			myApp.setStrArr(R.string.key_image_array, null);
		} else {
			new AlertDialog.Builder(this)
					.setTitle("载入历史")
					.setMessage("您有上次自动保存的内容，是否载入？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							et_tag.append(app.getStr(R.string.key_tmp_tag));
							mEditor.setHtml(app.getStr(R.string.key_tmp_cont));
							isPriv = app.getBool(R.string.key_tmp_ispriv);
							supportInvalidateOptionsMenu();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyApp myApp = (MyApp) getApplicationContext();
							myApp.setStrArr(R.string.key_tag_atlist, null);
							myApp.setStrArr(R.string.key_image_array, null);
							supportInvalidateOptionsMenu();
							app.setBool(R.string.key_tmp_ispriv, false);
							app.setStr(R.string.key_tmp_cont, "");
							app.setStr(R.string.key_tmp_tag, "");
							if(cont == null){
								mEditor.setHtml("");
							}
						}
					}).create().show();
		}
	}

	/**
	 * An empty string from extractUrl means no URL was found. Otherwise the URL is passed to
	 * WebToTagActivity, this screen finishes, and true is returned.
	 */
	private boolean extractAndCraw(String cont) {
		boolean has = false;
		String url = AsyncCrawl.extractUrl(cont, this);
		if (!url.equals("")) {
			has = true;
			Bundle b = new Bundle();
			b.putString("url", url);
			Intent in = new Intent(this, WebToTagActivity.class);
			in.putExtras(b);
			startActivity(in);
			finish();
		}
		return has;
	}

	/**
	 * Replaces the tag field with the suggested tags joined by commas, so ["a","b"] becomes "a,b".
	 * A malformed reply or a request error leaves it unchanged.
	 */
	private void getAutoTag(String cid) {
		app.getData(
				app.getStr(R.string.key_api_cloud) + "tagrecom?cid=" + cid,
				new MyApp.ReqListenner() {

					@Override
					public void finish(JSONObject json) {
						try {
							// The field is cleared only after a reply arrives, so tags typed
							// meanwhile are overwritten.
							et_tag.setText("");
							JSONArray arr = json.getJSONArray("list");
							for (int i = 0; i < arr.length(); i++) {
								et_tag.append(arr.getString(i));
								if (i != arr.length() - 1) {
									et_tag.append(",");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error() {
					}
				});
	}

	/**
	 * Called by the NoLineClickSpan on a recent tag and adds that word to the tag field.
	 */
	@Override
	public void GetClickedWord(String s) {
		addTag(s);
	}

	/**
	 * Stores the latest fix in the "latitude,longitude" format that postTag sends.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			latlng = location.getLatitude() + "," + location.getLongitude();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Every button except the expand toggle falls through to the tail, which collapses the extra
	 * panel and shows the keyboard again. The expand case returns early so its own panel and
	 * keyboard state stay as set.
	 */
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
		case R.id.intro:
			v.setVisibility(View.GONE);
			break;
		// Opening the panel hides the keyboard to make room; closing it brings the keyboard back.
		case R.id.bar_expand:
			if (extracont.getVisibility() == View.GONE) {
				imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
				closeExpand(false);
				return;
			} else {
				imm.showSoftInput(mEditor, InputMethodManager.SHOW_FORCED);
				closeExpand(true);
				return;
			}
		case R.id.bar_img:
			imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
			selectImage();
			break;
		case R.id.bar_list:
			mEditor.setBullets();
			break;
		case R.id.bar_number:
			mEditor.setNumbers();
			break;
		case R.id.bar_dotline:
			mEditor.insertDotLine();
			break;
		case R.id.bar_quote:
			mEditor.setBlockquote();
			break;
		case R.id.bar_h1:
			mEditor.setHeading(1);
			break;
		case R.id.bar_h2:
			mEditor.setHeading(2);
			break;
		case R.id.bar_h3:
			mEditor.setHeading(3);
			break;
		// Bold also clears the editor's focus, which the other format buttons leave alone.
		case R.id.bar_b:
			mEditor.setBold();
			mEditor.clearFocusEditor();
			break;
		case R.id.bar_i:
			mEditor.setItalic();
			break;
		case R.id.bar_u:
			mEditor.setUnderline();
			break;
		// Each color button passes its position in bar_colors to setCurrentColorBtn so the
		// matching circle is highlighted.
		case R.id.bar_black:
			mEditor.setTextColor(Color.BLACK);
			setCurrentColorBtn(0);
			closeExpand(true);
			break;
		case R.id.bar_white:
			mEditor.setTextColor(Color.WHITE);
			setCurrentColorBtn(1);
			closeExpand(true);
			break;
		case R.id.bar_red:
			mEditor.setTextColor(getResources().getColor(R.color.red));
			setCurrentColorBtn(2);
			closeExpand(true);
			break;
		case R.id.bar_orange:
			mEditor.setTextColor(getResources().getColor(R.color.orange));
			setCurrentColorBtn(3);
			closeExpand(true);
			break;
		case R.id.bar_gray:
			mEditor.setTextColor(getResources().getColor(R.color.RockBlue));
			setCurrentColorBtn(4);
			closeExpand(true);
			break;
		case R.id.bar_bg_transparent:
			mEditor.setTextBackgroundColor(Color.TRANSPARENT);
			break;
		case R.id.bar_bg_pink:
			mEditor.setTextBackgroundColor(Color.parseColor("#FF7BAC"));
			break;
		case R.id.bar_bg_green:
			mEditor.setTextBackgroundColor(Color.parseColor("#7AC943"));
			break;
		case R.id.bar_bg_blue:
			mEditor.setTextBackgroundColor(Color.parseColor("#4597b0"));
			break;
		case R.id.bar_bg_yellow:
			mEditor.setTextBackgroundColor(Color.parseColor("#FCF62B"));
			break;
		case R.id.tv_recent:
			if (findViewById(R.id.ll_rtags).getVisibility() == View.GONE) {
				findViewById(R.id.ll_rtags).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_rtags).setVisibility(View.GONE);
			}
			break;
		case R.id.tv_up2top:
			sv.scrollTo(0, 0);
		// The up-to-top case has no break, so it falls into default; both then run the shared
		// tail.
		default:
			break;
		}
		// For most buttons the panel is already closed, but the color buttons rely on this as well
		// as their own closeExpand call.
		closeExpand(true);
		imm.showSoftInput(mEditor, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Asks a system chooser for local images. Multi-select is requested only on API 18 or higher,
	 * and the pick returns to onActivityResult under GET_IMAGE_VIA_ALBUM.
	 */
	private void selectImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		if (isJellyBeanMr2) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(Intent.createChooser(intent, "选择图片"),
				GET_IMAGE_VIA_ALBUM);
	}

	/**
	 * true hides the panel and shows the plus icon; false shows it with the minus icon.
	 */
	private void closeExpand(boolean isclose) {
		TextView tv_expand = (TextView) findViewById(R.id.bar_expand);
		if (isclose) {
			extracont.setVisibility(View.GONE);
			tv_expand.setText(getString(R.string.icon_plus));
		} else {
			extracont.setVisibility(View.VISIBLE);
			tv_expand.setText(getString(R.string.icon_minus));
		}
	}

	/**
	 * Full-width commas are turned into ASCII ones before the duplicate check, so "a，b" already
	 * counts as containing "b". A new tag is joined with a comma unless the text already ends in
	 * one: "a,b" plus "c" gives "a,b,c", and "a," plus "c" gives "a,c".
	 */
	private void addTag(String s) {
		TextView tv_tags = (TextView) findViewById(R.id.et_tag);
		String exist = tv_tags.getText().toString().trim()
				.replaceAll("，", ",");
		String[] arr = exist.split(",");
		for (String st : arr) {
			if (s.equals(st)) {
				Tip(R.string.tip_duplicate_tag);
				return;
			}
		}
		if (exist.equals("")) {
			tv_tags.setText(s);
		} else {
			// The separator check covers both the ASCII and the full-width comma.
			if (exist.substring(exist.length() - 1, exist.length())
					.equals(",")
					|| exist.substring(exist.length() - 1,
							exist.length()).equals("，")) {
				tv_tags.append(s);
			} else {
				tv_tags.append("," + s);
			}
		}
	}

	/**
	 * Writes bm as a JPEG named fileName.jpeg in the offline folder on external storage, replacing
	 * any file with that name. It returns the absolute path, or null when storage is not mounted,
	 * the folder cannot be made, or writing fails. finish(JSONObject) deletes the files in this
	 * folder after a post.
	 */
	private String bitmapToFile(String fileName, Bitmap bm) {
		String s = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File d = new File(Environment.getExternalStorageDirectory()
					+ "/pelredor/offline");
			// mkdirs is attempted only when the folder is missing. If it returns false, nothing is
			// written and null is returned.
			if (d.exists() || d.mkdirs()) {
				File file = new File(d, fileName + ".jpeg");
				if (file.exists()) {
					file.delete();
				}
				try {
					file.createNewFile();
					FileOutputStream fOut = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY,
							fOut);
					fOut.flush();
					fOut.close();
					s = file.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return s;
	}

	/**
	 * The lock icon follows isPriv, so invalidating the menu after a toggle redraws it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_offline_tags, menu);
		MenuItem itemSend = menu.findItem(R.id.action_push);
		MenuItem itemPriv = menu.findItem(R.id.action_priv);
		itemSend.setIcon(new IconDrawable(this, getString(R.string.icon_send)));
		itemPriv.setIcon(new IconDrawable(this, isPriv ? getString(R.string.icon_locked)
                : getString(R.string.icon_unlocked)));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_push:
			prepareToSendTags();
			break;
		// A tip confirms only the switch to private; the icon change shows either way.
		case R.id.action_priv:
			isPriv = !isPriv;
			if(isPriv){
				Tip(R.string.tip_tag_private);
			}
			this.invalidateOptionsMenu();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles only RESULT_OK. Album picks become file paths that resizeImgAndInsert puts into the
	 * editor.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case GET_IMAGE_VIA_ALBUM:
				if (data != null) {
					String path[] = null;
					ClipData clipData = data.getClipData();
					// For multiple picks, every ClipData URI is resolved in one call and the paths
					// are inserted in order.
					if (isJellyBeanMr2 && clipData != null) {
						int i, count;
						count = clipData.getItemCount();
						if (count > 0) {
							Uri[] uris = new Uri[count];
							for (i = 0; i < count; i++) {
								uris[i] = clipData.getItemAt(i).getUri();
							}
							path = MagicFileChooser.getAbsolutePathsFromUris(
									this, uris, true);
							resizeImgAndInsert(path);
						}
					} else {
						// A single pick tries three fallbacks in turn: the path behind the
						// intent's URI, then the data URI through Util, then a "data" bitmap extra
						// saved to a file. If all fail, a tip is shown and nothing is inserted.
						Uri uri = Uri.parse(data.toUri(Intent.URI_INTENT_SCHEME));
						MLog.e("", "path="+uri.getPath());
						path = new String[] { MagicFileChooser.getAbsolutePathFromUri(
								this, uri, true) };
						// A null first attempt moves on to the later fallbacks; a non-null path
						// skips them.
						if(path[0] == null){
							uri = data.getData();
							if (uri != null) {
								String s = Util.getImagePathFromURI(this, uri);
								if (s != null) {
									path[0] = s;
								} else {
									// Some pickers return only a bitmap in the extras. It is saved
									// under a timestamp name so it has a path the editor can use.
									Bundle b = data.getExtras();
									if(b != null && b.getParcelable("data") != null){
										Bitmap bmp = (Bitmap) b.getParcelable("data");
										path[0] = bitmapToFile(System.currentTimeMillis()+"", bmp);
									}else{
										Tip(R.string.tip_image_cannot_get);
										return;
									}
								}
							}else{
								Tip(R.string.tip_image_cannot_get);
								return;
							}
						}
						resizeImgAndInsert(path);
					}
				}
				break;
			// A result for request code 9001 is passed to the token manager as status 2.
			case 9001:
				tm.setTokenstatus(2);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Reads only the image bounds, so no pixels are loaded. Only images larger than 2000 on both
	 * sides are compressed into a new file before inserting: 3000×2500 is compressed, 3000×1500 is
	 * inserted as is. insertImage gets the file to show plus the original path, and null paths are
	 * skipped.
	 */
	private void resizeImgAndInsert(String[] paths) {
		for (String path : paths) {
			if (path != null) {
				int[] maxSize = { 2000, 2000 };
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);
				// Both dimensions must exceed the limit, so a very wide but short image keeps its
				// size.
				if (opts.outWidth > maxSize[0] && opts.outHeight > maxSize[1]) {
					Bitmap bm = Util.compress(path, maxSize);
					mEditor.insertImage(bitmapToFile(System.currentTimeMillis()+"", bm), path);
				} else {
					mEditor.insertImage(path, path);
				}
			}
		}
	}

	/**
	 * Decodes bounds only and returns {width, height}; checkLocalImgs uses it to judge the 640×480
	 * preface rule.
	 */
	private int[] getImgSize(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return new int[] { opts.outWidth, opts.outHeight };
	}

	/**
	 * If either field has text, a dialog offers to save it as the draft, leave without saving
	 * (which also wipes any stored draft), or cancel. With both fields empty, back behaves as
	 * normal.
	 */
	@Override
	public void onBackPressed() {
		cont = mEditor.getHtml();
		if (!et_tag.getText().toString().equalsIgnoreCase("")
				|| (cont != null && !cont.equalsIgnoreCase(""))) {
			new AlertDialog.Builder(this).setTitle("确认退出")
					.setMessage("是否保存未发送的内容?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									app.setBool(R.string.key_tmp_ispriv, isPriv);
									app.setStr(R.string.key_tmp_cont, cont);
									app.setStr(R.string.key_tmp_tag, et_tag
											.getText().toString().trim());
									finish();
								}
							})
					.setNeutralButton("直接退出",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									app.setBool(R.string.key_tmp_ispriv, false);
									app.setStr(R.string.key_tmp_cont, "");
									app.setStr(R.string.key_tmp_tag, "");
									finish();
								}
							})
					.setNegativeButton("取消", null).create().show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Saves the draft on every key-down. Returning false lets the key event carry on to its normal
	 * handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			app.setBool(R.string.key_tmp_ispriv, isPriv);
			app.setStr(R.string.key_tmp_cont, mEditor.getHtml());
			app.setStr(R.string.key_tmp_tag, et_tag.getText().toString().trim());
		}
		return false;
	}

	@Override
	public void progress(double px) {
	}

	// uploaded
	@Override
	public void onComplete(boolean success, String result, String filename) {
		// When a preface exists, the first reply after the send starts is taken as the preface
		// reply. isPrefaceUploaded makes sure that happens once, and the server's "img" value is
		// kept for the "image" parameter.
		if (getPreface() != null) {
			UpImage u = getPrefaceObj();
			if(!u.isPrefaceUploaded){
				u.isPrefaceUploaded = true;
				try {
					u.prefaceRemoteFile = new JSONObject(result).getString("img");
					handler.sendEmptyMessage(UPLOAD_PREFACE_SUCCESS);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(UPLOAD_PREFACE_FAIL);
					return;
				}
			}
		}
		// Later replies are matched to the first pending image. This holds because uploadImages
		// starts one upload at a time and nothing is marked until its reply arrives.
		int toUp = findFirstImageToUpload();
		UpImage uimg = upImgArr.get(toUp);
		uimg.isUpload = true;
		if (toUp != -1) {
			uimg.isUploadSuccess = success;
			if (result == null) {
				handler.sendEmptyMessage(UPLOAD_IMG_FAIL);
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// On success the remote address is a fixed prefix plus the reply's "img" field,
				// and UPLOAD_IMG starts the next upload. A failure reports which upload number
				// failed.
				if (success) {
					uimg.remoteFile = "http://image.example/"
							+ json.getString("img");
					handler.sendEmptyMessage(UPLOAD_IMG);
				} else {
					handler.sendEmptyMessage(UPLOAD_IMG_FAIL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(UPLOAD_IMG_FAIL);
			}
		} else {
			handler.sendEmptyMessage(SEND_TAG);
		}
	}

	/**
	 * Called when the post succeeds. It flags the cloud and tag lists for refresh and clears the
	 * draft and the shared lists, then deletes any images bitmapToFile wrote for this post.
	 * Finally it closes the screen or opens TagsListActivity depending on isNoJump.
	 */
	@Override
	public void finish(JSONObject response) {
		app.setBool(R.string.key_refreshcloud, true);
		app.setBool(R.string.key_refreshtag, true);
		app.setStr(R.string.key_tag_atlist, null);
		app.setStrArr(R.string.key_image_array, null);
		app.setBool(R.string.key_tmp_ispriv, false);
		app.setStr(R.string.key_tmp_cont, "");
		app.setStr(R.string.key_tmp_tag, "");
		if(isFinishing()){
			
		}else{
			setLoading(false, "");
			String offlineDir = new File(Environment.getExternalStorageDirectory()
					+ "/pelredor/offline").getAbsolutePath() + File.separator;
			// Only files inside the offline folder are deleted, so images picked from elsewhere on
			// the device are left in place.
			for(UpImage u : upImgArr){
				if (u.localFile != null && u.localFile.startsWith(offlineDir)) {
					FileUtils.delFile(u.localFile);
				}
			}
			Tip(tid == null ? R.string.tip_tag_push_success
					: R.string.tip_tag_update_success);
			setResult(Activity.RESULT_OK);
			// Edits and bundle-driven posts close without jumping. The share tip appears only when
			// not editing.
			if (isNoJump) {
				if (!isedit) {
                    Tip(R.string.tip_share_success);
				}
				finish();
			} else {
				startActivity(new Intent(this, TagsListActivity.class));
				finish();
			}
		}
	}

	/**
	 * Drops the loading mask and shows the failure message as the action-bar title, so the content
	 * stays in place for another try.
	 */
	@Override
	public void error() {
		if(isFinishing()){
			
		}else{
			setLoading(false, "");
			actionBar.setTitle(tid == null ? R.string.tip_tag_push_failed
					: R.string.tip_tag_update_failed);
		}
	}

	@Override
	public void onTextChange(String text) {
	}

	/**
	 * This runs once the editor can accept HTML, and it is the point where the content from
	 * extras, drafts or shares is applied.
	 */
	@Override
	public void onWebInitialLoad() {
		anaIntentAfterHtmlEditorLoad(getIntent());
	}

	/**
	 * params are type, URL, token and local path. The file is sent under the form field "image",
	 * and Util.postImg reports back through this activity's onComplete.
	 */
	class AsyncUploadImg extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			Map<String, File> file = new HashMap<String, File>();
			// params[3] is the local file path chosen by uploadImages or prepareToSendTags.
			file.put("image", new File(params[3]));
			Util.postImg(params[0], params[1], params[2], file,
					TagNowActivity.this);
			return null;
		}
	}
	
	/**
	 * The up-to-top button shows once the scroll position passes 80 and hides again at 80 or less.
	 */
	@Override
	public void onScroll(int scrollY) {
		if(scrollY > 80){
			tv_up2top.setVisibility(View.VISIBLE);
		}else{
			tv_up2top.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Upload state for one local image found in the HTML. It is created by checkLocalImgs, updated
	 * by onComplete, and read by postTag and finish(JSONObject).
	 */
	class UpImage {
		public String localFile;
		public String localOriginFile;
		public String remoteFile;
		public String prefaceRemoteFile;
		//has been sent for upload or not
		public boolean isUpload;
		//is upload success or not
		public boolean isUploadSuccess;
		//is preface image or not
		public boolean isPreface;
		//whether the preface upload has been handled
		public boolean isPrefaceUploaded;
		public int id;
		/**
		 * Filled by getImgSize as {width, height}. The preface rule compares index 0 against 640
		 * and index 1 against 480.
		 */
		public int[] size = new int[2];
	}

}

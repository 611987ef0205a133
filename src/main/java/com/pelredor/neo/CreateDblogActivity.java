/*
 * Lets the user write a dblog (tags plus rich-text HTML) and then either saves it locally when
 * offline or passes it to DblogUploadManager to create or edit it on the server. onCreate wires
 * the toolbar, the colour swatches, the editor and the recent-tag links. Intent handling waits for
 * two readiness callbacks, one from the editor's web view and one from the page crawler; each
 * posts START_TO_ANALYSIS_INTENT to the handler. analyseIntent then fills dblog_bean from a share,
 * an offline row, intent extras, a server request, an article, a saved draft or a clip, and
 * setDblogInfoToUI shows it. dblog_bean is the shared state that the send, quit and upload
 * callbacks read and write, and drafts persist in the app's temp string keys.
 */
package com.pelredor.neo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Models.CoverImage;
import com.pelredor.neo.Models.Dbg;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.FileUtils;
import com.pelredor.neo.Utils.OfflineDblogManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.Utils.UiTools;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebPageCrawller;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.IconDrawable;
import com.pelredor.neo.Views.MScrollView;
import com.pelredor.neo.Views.NoLineClickSpan;
import com.pelredor.neo.Views.RichEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Implements the listeners for tag-link taps, editor load, web replies, upload completion,
 * scrolling and crawler readiness, so all of these callbacks arrive here.
 */
@SuppressWarnings("deprecation")
public class CreateDblogActivity extends BaseActivity
        implements NoLineClickSpan.OnTextClicked,
        RichEditor.OnTextChangeListener,
        RichEditor.AfterWebInitialLoadListener,
        WebUtils.RequestCallback,
        DblogUploadManager.OnUploadFinish,
        MScrollView.OnScrollListener,
        WebPageCrawller.CrawllerEvents {

	/**
	 * Handler message code posted by both onWebInitialLoad and OnGrabberReady.
	 */
	private final int START_TO_ANALYSIS_INTENT = 500;
	/**
	 * Request code for SelectCoverImageActivity, matched in onActivityResult.
	 */
	private final int START_ACTIVITY_SELECT_COVER_IMAGE = 501;
	/**
	 * Used both as the web request code and as the handler message code, so the server reply
	 * reaches the handler under the same number.
	 */
	public static final int REQUEST_LOAD_DBLOG = 100;

	/**
	 * Holds the five colour swatches, in the same order as colorbtnsid and the on/off drawable
	 * arrays in setCurrentColorBtn.
	 */
	private ImageView[] bar_colors = new ImageView[5];
	/**
	 * analyseIntent sets _id from the "dblog_id" extra, or -1 when that extra is absent. Send and
	 * analyseIntent both treat -1 as a new dblog.
	 */
	private DblogUploadManager.UploadDblogBean dblog_bean = new DblogUploadManager.UploadDblogBean();
	private EditText et_tags;
	private RichEditor mEditor;
	private View extended_board;
	private FragmentManager fm;
	private TextView tv_up2top;
	private MScrollView m_scrollview;
	/**
	 * The two ready flags gate analyseIntent; is_offline decides whether a send saves locally or
	 * uploads.
	 */
	private boolean is_webview_ready, is_offline, is_grabber_ready;
	/**
	 * Comma-separated list of recent tags read from app storage.
	 */
	private String recentTags;
	/**
	 * Created anew on each online send; onActivityResult uses it to deliver the chosen cover
	 * image.
	 */
	private DblogUploadManager dblog_upload_manager;
	private DBManager db;
	private WebPageCrawller crawller;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_dblog);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		invalidateOptionsMenu();

		fm = getSupportFragmentManager();

		// The screen works offline when there is no network or the stored cookie is empty.
		is_offline = (!WebUtils.isNetworkAvailable(this) ||
				app.getStr(R.string.key_user_cookie).equals(""));
		Bundle b = getIntent().getExtras();
		// The "offline" extra can only switch offline mode on; it never turns it off.
		if (b != null && !is_offline) {
			if (b.containsKey("offline")) {
				is_offline = true;
			}
		}

		db = DBManager.getInstance(app);

		// Handler created on the UI thread. The server reply posts REQUEST_LOAD_DBLOG here, so the
		// views are updated from this thread.
		handler = new Handler() {
			@Override
			@SuppressLint("ResourceAsColor")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
                    case REQUEST_LOAD_DBLOG:
                        invalidateOptionsMenu();
                        setDblogInfoToUI();
                        break;
                    case START_TO_ANALYSIS_INTENT:
                        // Each readiness callback posts this message. The first one returns here
                        // because the other flag is still false, so analyseIntent runs once both
                        // are set.
                        if (!is_webview_ready || !is_grabber_ready) { return; }
                        analyseIntent();
                        break;
				}
			}
		};

		crawller = WebPageCrawller.getInstance(this);
		// Readiness is reported back through OnGrabberReady, which is one of the two triggers for
		// analyseIntent.
		crawller.init(this, 0);
		extended_board = findViewById(R.id.extended_board);
		// The array length must equal the number of ids, because setBtns does nothing when the two
		// lengths differ.
		setBtns(new TextView[17], new int[]{
				R.id.bar_expand, R.id.bar_img, R.id.bar_list, R.id.bar_number,
				R.id.bar_cutline, R.id.bar_quote, R.id.bar_h1, R.id.bar_h2,
				R.id.bar_h3, R.id.bar_b, R.id.bar_i, R.id.bar_u,
				R.id.bar_bg_transparent, R.id.bar_bg_pink, R.id.bar_bg_green,
				R.id.bar_bg_blue, R.id.bar_bg_yellow
		});

		int[] colorbtnsid = new int[] {
				R.id.bar_black, R.id.bar_white, R.id.bar_red, R.id.bar_orange,
				R.id.bar_gray
		};
		// Registers click listeners and marks swatch 0 (black) as current.
		setColorBtns(colorbtnsid, bar_colors);

		mEditor = findViewById(R.id.rich_editor);
		mEditor.setEditorHeight(200);
		mEditor.setEditorFontSize(18);
		mEditor.setEditorFontColor(Color.BLACK);
		mEditor.setPadding(10, 10, 10, 10);
		mEditor.setBackgroundColor(0x00FFFFFF);
		mEditor.setPlaceholder("点博正文...");
		mEditor.setOnTextChangeListener(this);
		mEditor.setOnWebInitialLoadListener(this);
		TextView tv_recent = findViewById(R.id.tv_recent);
		tv_recent.setTypeface(app.getTypeface());
		tv_recent.setOnClickListener(this);
		m_scrollview = findViewById(R.id.scroll_view);
		m_scrollview.setOnScrollListener(this);
		tv_up2top = findViewById(R.id.tv_up2top);
		tv_up2top.setTypeface(app.getTypeface());
		tv_up2top.setText(getString(R.string.icon_up_to_top));
		tv_up2top.setOnClickListener(this);

		// Stored comma-separated. An empty value hides the "recent" toggle entirely.
		recentTags = app.getStr(R.string.key_recent_tags);
		if (recentTags.equals("")) {
			tv_recent.setVisibility(View.GONE);
		} else {
			tv_recent.setVisibility(View.VISIBLE);
			TextView tv_rtags = findViewById(R.id.tv_rtags);
			String[] rtagsarr = recentTags.split(",");
			for (String s : rtagsarr) {
				// Each tag is padded with a space on both sides, so the span covers s.length()+2
				// characters. For "abc", the span covers indices 0 to 5 of " abc ".
				SpannableString sp = new SpannableString(" " + s + " ");
				sp.setSpan(new NoLineClickSpan(s, this), 0,s.length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The first tag replaces the text; each later tag is appended after a comma.
				if (tv_rtags.getText().toString().trim().equals(""))
					tv_rtags.setText(sp);
				else {
					tv_rtags.append(",");
					tv_rtags.append(sp);
				}
				// Without LinkMovementMethod the click spans would not receive taps, and
				// onTextClicked would never fire.
				tv_rtags.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

		et_tags = findViewById(R.id.et_tag);
	}

	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, whether or not this switch handles it.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
			case android.R.id.home:
				confirmToQuit();
				break;
			case R.id.action_hidden:
				// Toggles the private flag. invalidateOptionsMenu rebuilds the menu so the lock
				// icon matches.
				dblog_bean.hidden = dblog_bean.hidden ? false : true;
				invalidateOptionsMenu();
				break;
			case R.id.action_send:

				// Offline path: builds the bean from the current fields and stores it through
				// OfflineDblogManager.
				if (is_offline) {
					dblog_bean.tags = StringTools.string2list(et_tags.getText().toString().trim());
					dblog_bean.content = mEditor.getHtml();
					if (!TextUtils.isEmpty(dblog_bean.content)) {
						dblog_bean.have_content = true;
						// The digest is the first 200 characters of the HTML plus "...". A
						// 250-character body gives 200 characters followed by "...", while a body
						// of exactly 200 characters is kept whole.
						dblog_bean.digest = (dblog_bean.content.length() > 200) ?
								(dblog_bean.content.substring(0, 200) + "...")
								: dblog_bean.content;
					} else {
						dblog_bean.digest = "";
					}
					Calendar cld = Calendar.getInstance(TimeZone.getDefault());
					// Stores the creation time in seconds since the epoch, as an int.
					dblog_bean.created_at = (int) (cld.getTimeInMillis() / 1000);
					int dblog_id = -1;
					// A known _id updates the existing offline row; otherwise a new row is
					// inserted. An insert that returns -1 shows a failure tip and leaves the
					// screen open.
					if (dblog_bean._id != -1) {
						dblog_id = dblog_bean._id;
						OfflineDblogManager.getInstance(this).updateOfflineDblog(dblog_bean);
					} else {
						dblog_bean.created_via = 200;
						dblog_id = OfflineDblogManager.getInstance(this).addOfflineDblog(dblog_bean);
						if (dblog_id == -1) {
							app.Tip(R.string.tip_fail_to_save_offline_dblog);
							break;
						}
					}
					app.Tip(R.string.tip_success_in_saving_offline_dblog);

					// Broadcasts so an open offline list can refresh, then opens the saved dblog
					// by id and closes this screen.
					Intent intent = new Intent();
					intent.setAction("com.pelredor.neo.OfflineDblogsListActivity.refreshList");
					sendBroadcast(intent);

					Intent intent1 = new Intent(this, OfflineDblogActivity.class);
					intent1.putExtra("dblog_id", dblog_id);
					startActivity(intent1);
					finish();
				} else {
					// Online path: a new manager per send. Results return through onUploadFinish,
					// and cover choices through onCoverImageCandidatesReady.
					dblog_upload_manager = new DblogUploadManager(this, "config_messages/activity_tagnow.json");
					dblog_upload_manager.setOnUploadFinish(this);
					ArrayList<DblogUploadManager.UploadDblogBean> dblogs = new ArrayList<>();
					dblog_bean.tags = StringTools.string2list(et_tags.getText().toString().trim());
					dblog_bean.content = mEditor.getHtml();
					dblogs.add(dblog_bean);
					// _id -1 creates a new dblog. Otherwise is_edit is set, and onUploadFinish
					// uses it to return RESULT_OK to the caller.
					if (dblog_bean._id == -1) {
						dblog_upload_manager.prepareToCreate(dblogs, false);
					} else {
						dblog_bean.is_edit = true;
						dblog_upload_manager.prepareToEdit(dblogs);
					}
				}
				break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// For KEYCODE_UNKNOWN only, saves the current content and tags as a draft. Returns true
		// for every key, so each key is reported as handled.
		super.onKeyDown(keyCode, msg);
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN){
			app.setStr(R.string.key_temp_content, dblog_bean.content);
			app.setStr(R.string.key_temp_tags, et_tags.getText().toString().trim());
		}
		return true;
	}

	/**
	 * Only when the text-listener preference is on, replaces the clipboard with an empty
	 * plain-text clip.
	 */
	private void clearClipboard() {
		boolean txt_listener = app.getBool(R.string.preference_key_text_listener);
		if (txt_listener) {
			ClipboardManager clipboard_manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard_manager.setPrimaryClip(ClipData.newPlainText("", ""));
		}
	}

	public void onBackPressed() {
		confirmToQuit();
	}

	/**
	 * Reads the editor HTML and tags into dblog_bean. When both are empty it finishes at once.
	 * Otherwise the dialog offers three choices: OK saves a draft to the temp keys, "directly
	 * quit" clears them, and Cancel stays on the screen.
	 */
	private void confirmToQuit() {
		UiTools.closeKeyboard(this);
		if (!TextUtils.isEmpty(mEditor.getHtml())) {
			dblog_bean.content = mEditor.getHtml().trim();
		} else {
			dblog_bean.content = "";
		}
		dblog_bean.tags = StringTools.string2list(et_tags.getText().toString().trim());
		if (dblog_bean.tags.size() <= 0 && dblog_bean.content.length() <= 0) {
			finish();
		} else {
			new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_confirm_to_quit)
				.setMessage(getString(R.string.dialog_info_save_unsaved))
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.setStr(R.string.key_temp_content, dblog_bean.content);
						app.setStr(R.string.key_temp_tags, et_tags.getText().toString().trim());
						finish();
					}
				})
				.setNeutralButton(R.string.directly_quit,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						app.setStr(R.string.key_temp_content, "");
						app.setStr(R.string.key_temp_tags, "");
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearClipboard();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Called again after every invalidateOptionsMenu, so the icons follow the current
		// dblog_bean.hidden value.
		getMenuInflater().inflate(R.menu.menu_create_dblog, menu);

		MenuItem item_hidden = menu.findItem(R.id.action_hidden);
		MenuItem item_send = menu.findItem(R.id.action_send);
		item_hidden.setIcon(new IconDrawable(this, (dblog_bean.hidden ? R.string.icon_locked : R.string.icon_unlocked), 20, Color.WHITE));
		item_send.setIcon(new IconDrawable(this, R.string.icon_send, 20, Color.WHITE));

		return true;
	}

	/**
	 * ivs must have at least as many slots as ids; slot i gets the view for ids[i].
	 */
	private void setColorBtns(int[] ids, ImageView[] ivs) {
		int len = ids.length;
		for (int i =0; i<len; i++) {
			ivs[i] = findViewById(ids[i]);
			ivs[i].setOnClickListener(this);
		}
		setCurrentColorBtn(0);
	}

	/**
	 * Exactly one swatch gets its "on" drawable when c is between 0 and 4; c = 2 lights red and
	 * leaves the other four off. Any other c leaves all five off.
	 */
	private void setCurrentColorBtn(int c) {
		int count = 0;
		int[] off = {
				R.drawable.circle_black, R.drawable.circle_white, R.drawable.circle_red,
				R.drawable.circle_orange, R.drawable.circle_gray
		};
		int[] on = {
				R.drawable.circle_black_on, R.drawable.circle_white_on, R.drawable.circle_red_on,
				R.drawable.circle_orange_on, R.drawable.circle_gray_on,
		};
		for(ImageView iv: bar_colors){
			iv.setBackgroundResource(count==c?on[count]:off[count]);
			count++;
		}
	}

	/**
	 * Sets the typeface and click listener on each id's view, but only when both arrays have the
	 * same length.
	 */
	private void setBtns(TextView[] tvs, int[] ids) {
		if (tvs.length == ids.length) {
			int i = 0;
			for (TextView tv : tvs) {
				tv = (TextView) findViewById(ids[i]);
				tv.setTypeface(app.getTypeface());
				tv.setOnClickListener(this);
				i++;
			}
		}
	}

	//添加所点击tag到et_tags
	@Override
	public void onTextClicked(String s) {
		addTag(s);
	}

	/**
	 * Converts full-width commas to ASCII before splitting, and refuses an exact duplicate with a
	 * tip. Otherwise it appends with a comma unless the text already ends in one: "a,b" plus "c"
	 * gives "a,b,c", and "a," plus "c" gives "a,c".
	 */
	private void addTag(String s) {
		TextView tv_tags = findViewById(R.id.et_tag);
		String exist = tv_tags.getText().toString().trim().replaceAll("，", ",");
		String[] arr = exist.split(",");
		for (String st : arr) {
			if (s.equals(st)) {
				app.Tip(R.string.tip_duplicate_tag);
				return;
			}
		}
		if (exist.equals("")) {
			tv_tags.setText(s);
		} else {
			if (exist.substring(exist.length() - 1, exist.length()).equals(",") ||
					exist.substring(exist.length() - 1, exist.length()).equals("，")) {
				tv_tags.append(s);
			} else {
				tv_tags.append("," + s);
			}
		}
	}

	private void analyseIntent() {
		Intent intent = getIntent();
		// Both ids fall back to -1 when absent, and the branches below rely on -1 to mean "not
		// given".
		dblog_bean._id = intent.getIntExtra("dblog_id", -1);
		dblog_bean.article_id = intent.getIntExtra("article_id", -1);

		String action = intent.getAction();
		String intent_type = intent.getType();
		ArrayList<String> local_images = new ArrayList<String>();
		// A share from another app carries a MIME type; the action then selects single, sendto or
		// multiple handling.
		if (intent_type != null) {
			if (action.equals(Intent.ACTION_SEND)) {
				if (intent_type.startsWith("image/")) {
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					// A single-image share without a stream returns here, before any content
					// reaches the UI.
					if (uri == null) { return; }
					String x = Utils.getImagePathFromURI(this, uri);
					dblog_bean.content = intent.getStringExtra(Intent.EXTRA_TEXT);
					if (x != null) { local_images.add(x); }
				} else {
					dblog_bean.content = intent.getStringExtra(Intent.EXTRA_TEXT);
				}
			} else if (action.equals(Intent.ACTION_SENDTO)) {
				String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				String cont = intent.getStringExtra(Intent.EXTRA_TEXT);
				// SENDTO joins subject and text directly, with no separator.
				dblog_bean.content = title + cont;
			} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
				// Collects every shared image whose path resolves; entries that give no path are
				// dropped.
				ArrayList<Uri> image_uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (image_uris != null) {
					Uri uri;
					for (int i = 0; i < image_uris.size(); i++) {
						uri = image_uris.get(i);
						String x = Utils.getImagePathFromURI(this, uri);
						if (x != null) { local_images.add(x); }
					}
				}
				dblog_bean.content = intent.getStringExtra(Intent.EXTRA_TEXT);
			}

		} else {
			// No MIME type and a known id means editing an existing dblog.
			if (dblog_bean._id != -1) {  //编辑
				if (is_offline) {
					// Reads the offline row by _id. A priv value of -1 marks the dblog hidden.
					Cursor c = db.getmDB().query(
							"offline",
							new String[]{"_id", "tags", "cont", "priv", "time"},
							"_id=" + dblog_bean._id, null, null, null, null);
					if (c.getCount() > 0) {
						c.moveToFirst();
						dblog_bean.content = c.getString(c.getColumnIndex("cont"));
						dblog_bean.tags = StringTools.string2list(c.getString(c.getColumnIndex("tags")));
						dblog_bean.hidden = c.getInt(c.getColumnIndex("priv")) == -1;
						dblog_bean.created_at = c.getInt(c.getColumnIndex("time"));
					}
					c.close();
					setDblogInfoToUI();
				} else {
					// The caller may pass tags, content and hidden directly. Without tags, the
					// dblog is fetched from the server and arrives in requsetOnSuccess.
					ArrayList<String> tags = intent.getStringArrayListExtra("tags");
					if (tags != null) {
						dblog_bean.tags = tags;
						dblog_bean.content = dblog_bean.original_content = intent.getStringExtra("content");
						dblog_bean.hidden = intent.getBooleanExtra("hidden", false);
						setDblogInfoToUI();
					} else {
						WebUtils.Request_params params = new WebUtils.Request_params();
						params.api = "rapi";
						params.method = "get";
						params.url = "dblogs/" + dblog_bean._id;
						params.request_code = REQUEST_LOAD_DBLOG;
						WebUtils.getInstance(this).sendRequest(params, this);
					}
				}
				// Every edit branch returns here, skipping the crawl check and image insertion.
				return;
			} else if (dblog_bean.article_id != -1) {
				// Builds the content from an article: the title as an h1 and the body inside a
				// div.
				dblog_bean.content = "<h1>" + intent.getStringExtra("title") + "</h1>" + "<div>" +
						intent.getStringExtra("content") + "</div>";
			} else {
				// A saved draft is offered before anything else. OK loads it into the UI, Cancel
				// clears the temp keys, and the method returns either way, so a "clip" extra is
				// not read.
				if (!app.getStr(R.string.key_temp_tags).equalsIgnoreCase("") ||
						!app.getStr(R.string.key_temp_content).equalsIgnoreCase("")) {
					new AlertDialog.Builder(this).setTitle("载入历史")
							.setMessage("您有上次自动保存的内容，是否载入？")
							.setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dblog_bean.tags = app.getStrArr(R.string.key_temp_tags);
									dblog_bean.content = app.getStr(R.string.key_temp_content);
									setDblogInfoToUI();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									app.setStrArr(R.string.key_temp_tags, new ArrayList<>());
									app.setStr(R.string.key_temp_content, "");
								}
							})
							.create().show();
					return;
				}
				if (intent.hasExtra("clip")) {
					dblog_bean.content = intent.getStringExtra("clip");
				}
			}
		}
		// Offline mode never crawls; shared images go straight into the editor.
		if (is_offline) {
			setDblogInfoToUI();
			resizeImgAndInsert(local_images);
			return;
		}
		// Online content holding a URL the crawler supports is handed to DblogActivity instead,
		// and this screen closes.
		if (hasSupportedUrl(dblog_bean.content)) {
			startToCrawl(dblog_bean.content);
		} else {
			setDblogInfoToUI();
			// Shared pictures go in as ones picked with the image button do.
			resizeImgAndInsert(local_images);
		}
	}

	private void setDblogInfoToUI() {
		// Writes the tag list and HTML into their fields and refreshes the menu so the lock icon
		// matches.
		et_tags.setText(StringTools.list2string(dblog_bean.tags));
		mEditor.setHtml(dblog_bean.content);
		invalidateOptionsMenu();
	}

	/**
	 * Opens DblogActivity with "is_auto_crawl", the content as "clip" and the user id, then
	 * finishes this screen.
	 */
	private void startToCrawl(String content) {
		Intent intent = new Intent(this, DblogActivity.class);
		intent.putExtra("is_auto_crawl", true);
		intent.putExtra("clip", content);
		intent.putExtra("user_id", app.getInt(R.string.key_user_id));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	private boolean hasSupportedUrl(String content) {
		// True when the crawler finds a supported URL in the content, that is, when
		// extractSupportedUrl returns non-null.
		return (crawller.extractSupportedUrl(content) == null)? false : true;
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (v.getId()) {
			case R.id.intro:
				v.setVisibility(View.GONE);
				break;
			case R.id.bar_expand:
				// The expand button toggles: if the board is hidden, it hides the keyboard and
				// opens the board; otherwise it shows the keyboard and closes the board.
				if (extended_board.getVisibility() == View.GONE) {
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
				return;
			case R.id.bar_list:
				mEditor.setBullets();
				break;
			case R.id.bar_number:
				mEditor.setNumbers();
				break;
			case R.id.bar_cutline:
				mEditor.insertDotLine();
				break;
			case R.id.bar_quote:
				mEditor.setBlockquote();
				break;
			// Each colour choice moves the swatch highlight to its index and closes the board.
			case R.id.bar_black:
				mEditor.setTextColor(Color.BLACK);
				setCurrentColorBtn(0); closeExpand(true);break;
			case R.id.bar_white:
				mEditor.setTextColor(Color.WHITE);
				setCurrentColorBtn(1); closeExpand(true);break;
			case R.id.bar_red:
				mEditor.setTextColor(this.getResources().getColor(R.color.red));
				setCurrentColorBtn(2); closeExpand(true);break;
			case R.id.bar_orange:
				mEditor.setTextColor(this.getResources().getColor(R.color.orange));
				setCurrentColorBtn(3); closeExpand(true);break;
			case R.id.bar_gray:
				mEditor.setTextColor(this.getResources().getColor(R.color.grey));
				setCurrentColorBtn(4); closeExpand(true);break;
			case R.id.bar_bg_yellow:
				mEditor.setTextBackgroundColor(Color.parseColor("#FCF62B"));break;
			case R.id.bar_bg_blue:
				mEditor.setTextBackgroundColor(Color.parseColor("#4597b0"));break;
			case R.id.bar_bg_green:
				mEditor.setTextBackgroundColor(Color.parseColor("#7AC943"));break;
			case R.id.bar_bg_pink:
				mEditor.setTextBackgroundColor(Color.parseColor("#FF7BAC"));break;
			case R.id.bar_bg_transparent:
				mEditor.setTextBackgroundColor(Color.TRANSPARENT);break;
			case R.id.bar_h1:
				mEditor.setHeading(1);break;
			case R.id.bar_h2:
				mEditor.setHeading(2);break;
			case R.id.bar_h3:
				mEditor.setHeading(3);break;
			case R.id.bar_b:
				mEditor.setBold();
				// Bold also clears the editor's focus.
				mEditor.clearFocusEditor();break;
			case R.id.bar_i:
				mEditor.setItalic();break;
			case R.id.bar_u:
				mEditor.setUnderline();break;
			case R.id.tv_recent:
				if (findViewById(R.id.ll_rtags).getVisibility() == View.GONE)
					findViewById(R.id.ll_rtags).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.ll_rtags).setVisibility(View.GONE);
				break;
			case R.id.tv_up2top:
				m_scrollview.scrollTo(0, 0);
				break;
		}
		// Runs after every case that ends in break.
		closeExpand(true);
		imm.showSoftInput(mEditor, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * true hides the board and shows the add icon; false shows the board and the close icon.
	 */
	private void closeExpand(boolean isclose) {
		TextView tv_expand = (TextView) findViewById(R.id.bar_expand);
		if (isclose) {
			extended_board.setVisibility(View.GONE);
			tv_expand.setText(getString(R.string.icon_add));
		} else {
			extended_board.setVisibility(View.VISIBLE);
			tv_expand.setText(getString(R.string.icon_close));
		}
	}

	private void selectImage() {
		// Asks for storage read and write permissions. Once granted, it prepares the directory and
		// opens the gallery chooser, and the picked image returns through onActivityResult.
		PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
				this,
				new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				},
				new PermissionsResultAction(){
					@Override
					public void onGranted(){
						FileUtils.initialDir();
						EasyImage.openChooserWithGallery(CreateDblogActivity.this, app.getString(R.string.dialog_select_image), 7458);
					}
					@Override
					public void onDenied(String permission) {
						app.Tip(R.string.tip_need_right_to_select_image);
					}
				}
		);
	}

	@Override
	@SuppressLint("Recycle")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled. The cover request passes its parcelable, or null when there
		// is no data, to the upload manager; every other code goes to EasyImage.
		if (resultCode == RESULT_OK) {
			if (requestCode == START_ACTIVITY_SELECT_COVER_IMAGE) {
				if (data != null) {
					Bundle b = data.getExtras();
					dblog_upload_manager.setCoverImage((CoverImage) b.getParcelable("cover_image"));
				} else {
					dblog_upload_manager.setCoverImage(null);
				}
			} else {
				EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback(){
					@Override
					public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type){}
					@Override
					public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
						List<String> paths = new ArrayList<>();
						paths.add(imageFile.getAbsolutePath());
						resizeImgAndInsert(paths);
					}
				});
			}
		}
	}

	/**
	 * Null paths are skipped.
	 */
	private void resizeImgAndInsert(List<String> paths) {
		for (String path : paths) {
			if (path == null) { continue; }
			int[] maxSize = {2000, 2000};
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and does
			// not load any pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// Compresses only when both sides exceed 2000. For example, 3000x2500 is compressed,
			// but 3000x1500 is inserted unchanged.
			if (opts.outWidth > maxSize[0] && opts.outHeight > maxSize[1]) {
				Bitmap bm = Utils.compress(path, maxSize);
				// The compressed copy is named after the current milliseconds; the original path
				// is passed as the second argument in both branches.
				mEditor.insertImage(Utils.bitmapToFile("" + System.currentTimeMillis(), bm), path);
			} else {
				mEditor.insertImage(path, path);
			}
		}
	}

	@Override
	public void onWebInitialLoad() {
		// First of the two readiness signals for analyseIntent.
		is_webview_ready = true;
		handler.sendEmptyMessage(START_TO_ANALYSIS_INTENT);
	}

	@Override
	public void onTextChange(String text) {

	}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code)
			throws IOException {
		// REQUEST_LOAD_DBLOG is the only code handled here; any other code is ignored and still
		// returns true.
		switch (request_code) {
			case REQUEST_LOAD_DBLOG:
				try {
					JSONObject json = new JSONObject(result);
					Dbg.DbgBean d = Dbg.json2bean(json);
					dblog_bean.tags = d.dblog_bean.tags;
					dblog_bean.hidden = d.dblog_bean.hidden;
					// Tags and hidden come from the parsed dblog. The body is fetched only when
					// have_content is set.
					boolean have_content = d.dblog_bean.have_content;
					if (have_content) {
						// The body is kept apart from the dblog, as DblogActivity loads it.
						WebUtils.Request_params params = new WebUtils.Request_params();
						params.api = "static";
						params.method = "get";
						params.url = WebUtils.get_dblog_content_url(String.valueOf(dblog_bean._id));
						params.no_cache = true;
						WebUtils.SyncResponse body = new WebUtils.SyncResponse();
						// body.content is read right after sendRequest returns, so the content
						// relies on this SyncResponse being filled by that call.
						WebUtils.getInstance(this).sendRequest(params, body);
						dblog_bean.content = dblog_bean.original_content = body.content;
					}
					// Posts to the handler so setDblogInfoToUI runs on the UI thread. A
					// JSONException is only printed, and the UI is left unchanged.
					handler.sendEmptyMessage(REQUEST_LOAD_DBLOG);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		return true;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		return true;
	}

	@Override
	public void onScroll(int scrollY) {
		// The up-to-top button appears past 80 pixels: a scrollY of 81 shows it, and 80 hides it.
		if (scrollY > 80) {
			tv_up2top.setVisibility(View.VISIBLE);
		} else {
			tv_up2top.setVisibility(View.GONE);
		}
	}

	@Override
	public void OnGrabberReady(int request_id) {
		// Second readiness signal; whichever of the two arrives last starts analyseIntent.
		is_grabber_ready = true;
		handler.sendEmptyMessage(START_TO_ANALYSIS_INTENT);
	}

	@Override
	public void OnGrabbingFinish(WebPageCrawller.SiteBean site_bean) {
	}

	@Override
	public void onUploadFinish(DblogUploadManager.UploadDblogBean dblog, boolean is_finish_all) {
		// Acts only once every queued dblog is finished. An edit returns RESULT_OK to the caller.
		// A new dblog shows any coins earned, broadcasts "dblog_was_changed", and opens
		// OnesDblogsActivity with CLEAR_TOP before finishing.
		if (is_finish_all) {
			if (dblog.is_edit) {
				setResult(RESULT_OK);
				finish();
			} else {
				if (dblog.coins > 0) {
					app.Tip(getString(R.string.tip_upload_dblog_to_earn_coins, dblog.coins));
				}

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("dblog_was_changed");
				sendBroadcast(broadcastIntent);

				Intent intent = new Intent(this, OnesDblogsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Opens the cover picker with the candidates. The choice comes back in onActivityResult under
	 * START_ACTIVITY_SELECT_COVER_IMAGE.
	 */
	public void onCoverImageCandidatesReady(ArrayList<CoverImage> cover_images, DblogUploadManager.UploadDblogBean dblog) {
		Intent intent = new Intent(this, SelectCoverImageActivity.class);
		intent.putParcelableArrayListExtra("cover_images", cover_images);
		startActivityForResult(intent, START_ACTIVITY_SELECT_COVER_IMAGE);
	}
}

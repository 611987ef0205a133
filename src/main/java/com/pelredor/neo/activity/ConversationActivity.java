/*
 * Shows one tag: its author, formatted content, images and counters in a list header, with the
 * tag's comments as paged list rows below. onCreate builds the views, creates the message handler,
 * then processData reads "tid" from the intent and setBasicData fetches the tag; setBasicView
 * fills the header and setCommentView appends each comment page to commentList. The handler is the
 * shared hub: menu dialogs, @-mention links and comment rows all post VISIT_PERSON,
 * VISIT_PERSON_UID or MENU_ codes to it. Flags in the app's shared preferences carry results back
 * from other screens, and onResume acts on them. Dialog id 0 is shown while a request runs and
 * removed in its callbacks.
 */
package com.pelredor.neo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.ImageWebviewActivity;
import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.dialog.ConfirmDialog;
import com.pelredor.neo.dialog.EditDialog;
import com.pelredor.neo.dialog.ListDialog;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.utils.At;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Structure;
import com.pelredor.neo.utils.Tag;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.LoadingImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ConversationActivity extends BaseEndActivity implements
		AbsListView.OnScrollListener {
	/**
	 * Message codes for the handler below. MENU_ values are also passed in the dialog arrays, and
	 * FORWARD_OK is the code given to the forward EditDialog.
	 */
	public static final String TAG = "ConversationActivity";
	public static final int VISIT_PERSON = 100;
	public static final int VISIT_PERSON_UID = 101;
	public static final int MENU_SHARE = 102;
	public static final int MENU_DEL = 103;
	public static final int MENU_COPY = 104;
	public static final int MENU_EDIT = 105;
	public static final int MENU_FAST_READ = 106;
	public static final int FORWARD_OK = 107;
	
	View cont_fwd;
	View tv_line;
	WebView reason;
	
	ListView talkList;

	LinearLayout btnBar;

	CommentsAdapter adapter;

	String[] imgUrls;

	/**
	 * Raw tag content as last loaded; stays "" when the server sends "null". Sharing, copying,
	 * editing, the read helper and the map view all read from it.
	 */
	String originReason = "";

	boolean isMyTag;
	boolean isPub;
	boolean isForward;
	boolean isFavTag;
	boolean isMultiImg;
	/**
	 * When false, the next setBasicData reply skips setCommentView and sets this back to true.
	 * onResume clears it before reloading after an edit, so the existing comments are not appended
	 * a second time.
	 */
	boolean isUpdateComment = true;
	boolean isLongEssay;

	/**
	 * First visible list row, saved when scrolling stops and restored after each adapter rebuild.
	 */
	int listPos;

	String fid;
	String aid;
	String cid;
	/**
	 * _id of the last comment in the most recent full page of 25; loadComm sends it to get the
	 * page after it.
	 */
	String lastId = "";
	String tagStr;

	TextView tv_easymap;
	TextView tv_essay;
	TextView tv_intro;
	TextView btn_gallery;

	List<JSONObject> commentList;
	ImageView avatar;
	LoadingImageView attachImg;
	TextView author;
	TextView tag;
	TextView at;
	TextView time;
	TextView replyNum;
	TextView favNum;
	TextView forwardNum;
	ImageView btn_reply;
	ImageView btn_forward;
	ImageView btn_like;
	ImageView btn_read;
	View footView;
	RelativeLayout fwdCont;
	
	/**
	 * Ids for onCreateDialog. They sit well above 0 and 2, which are used for the progress and
	 * delete-confirm dialogs.
	 */
	private static final int DIALOG_MORE_MY = 1000;
	private static final int DIALOG_MORE_OTHER = 1001;
	private static final int DIALOG_MORE_MY_LONG = 1002;
	private static final int DIALOG_CONFIRM_EDIT = 1003;
	private static final int DIALOG_FORWARD = 1004;
	
	String tid;

	/**
	 * Codes passed to ListDialog with the handler, one array for each menu variant; the handler's
	 * switch acts on whichever code comes back.
	 */
	int[] dialog_respond_my = { MENU_SHARE, MENU_DEL, MENU_EDIT, MENU_COPY };
	int[] dialog_respond_other = { MENU_SHARE, MENU_COPY };
	int[] dialog_respond_my_long = { MENU_SHARE, MENU_DEL, MENU_EDIT, MENU_COPY, MENU_FAST_READ };
	int[] dialog_respond_other_long = { MENU_SHARE, MENU_COPY, MENU_FAST_READ };

	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_conversation);
		setView();
		setHandler();
		processData();
	}

	/**
	 * Every case runs on the main thread, so UI code and other screens can be triggered from
	 * dialogs, link spans and adapter rows by sending a Message.
	 */
	private void setHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// msg.obj holds the clicked mention text such as "@bob"; vistPerson strips the
				// markers before looking up the user.
				case VISIT_PERSON:
					vistPerson(msg);
					break;
				case VISIT_PERSON_UID:
					visitPerson(msg.obj.toString());
					break;
				case MENU_SHARE:
					shareContent();
					break;
				case MENU_COPY:
					copyTag();
					break;
				case MENU_DEL:
					setDelDialog();
					break;
				case MENU_EDIT:
					if(checkBeforeEdit()){
						editTag(false);
					}
					break;
				case MENU_FAST_READ:
					openReadHelper();
					break;
				// msg.obj is the EditText of the forward dialog. A blank tag sets an error on the
				// field and leaves the dialog open; otherwise the forward is sent and the dialog
				// removed.
				case FORWARD_OK:
					EditText et=(EditText)msg.obj;
					String newTag=et.getText().toString();
					if(newTag.trim().equals("")){
						et.setError(ConversationActivity.this.getString(R.string.feedback_wrong_forward_tag));
						break;
					}
					requestForward(newTag);
					removeDialog(DIALOG_FORWARD);
					break;
				default:
					break;
				}
			}
		};		
	}
	
	/**
	 * Forwards this tag under the user's edited tag text. On success the reply time is stored (or
	 * "0" if the reply has no "time"), the new-comment flag is raised for the screen underneath,
	 * and this activity finishes.
	 */
	private void requestForward(String tags){
		RequestParams p=new RequestParams();
		p.put("tid", tid);
		p.put("tags", tags);
		showDialog(0);
		Tag.forwardTag(p, new Tag.ForwardCallBack(){
			@Override
			public void callBack(JSONObject json) {
				MLog.v(TAG, "forward success!");
				ConversationActivity.this.removeDialog(0);
				Utils.getInstance().makeToast(R.string.feedback_forward_success);
				try {
					app.setSpString(R.string.key_last_comment_time,
							json.getString("time"));
				} catch (JSONException e) {
					app.setSpString(R.string.key_last_comment_time, "0");
					e.printStackTrace();
				}
				app.setSpBoolean(R.string.key_has_new_comment, true);
				finish();
			}
			public void callBackOnFail(){
				MLog.v(TAG, "forward fail!");
				ConversationActivity.this.removeDialog(0);
			}
		});		
	}

	/**
	 * Opens the outline reader with the raw content; type 0 marks the source as a tag.
	 */
	private void openReadHelper() {
		Intent intent=new Intent(this, OutLineActivity.class);
		Bundle b=new Bundle();
		b.putString("tid", tid);
		b.putString("essay", originReason);
		b.putInt("type", 0);//tag type
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Builds a chooser over every ACTION_SEND text handler, with its own intent per package.
	 * Handlers whose package or class name contains "bluetooth" are skipped. One specific package
	 * receives the full stripped content and all others the short text. The first intent becomes
	 * the chooser's base and the rest are passed as EXTRA_INITIAL_INTENTS, so each target appears
	 * once.
	 */
	private void shareToOutside(String contentDetails,String shortStr) {
		Intent it = new Intent(android.content.Intent.ACTION_SEND);
		it.setType("text/plain");

		List<ResolveInfo> resInfo = getPackageManager()
				.queryIntentActivities(it, 0);
		if (!resInfo.isEmpty()) {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo info : resInfo) {
				Intent targeted = new Intent(android.content.Intent.ACTION_SEND);
				targeted.setType("text/plain");
				ActivityInfo activityInfo = info.activityInfo;
				// 黑名单
				if (activityInfo.packageName.contains("bluetooth")
						|| activityInfo.name.contains("bluetooth")) {
					continue;
				}
				if (activityInfo.packageName.contains("pelredor.whatson.easymindmap")) {
					targeted.putExtra(Intent.EXTRA_TEXT,contentDetails);
				}else{
					targeted.putExtra(Intent.EXTRA_TEXT,shortStr);
				}
				targeted.setPackage(activityInfo.packageName);
				targetedShareIntents.add(targeted);
			}
			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0),
					getString(R.string.attach_share_to));
			if (chooserIntent == null) {
				return;
			} else {
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
				startActivity(chooserIntent);
			}
		}

	}

	/**
	 * Short share text is "[tag]" plus the stripped content, cut to 90 characters. A 120-character
	 * result becomes its first 90 characters plus "...", then the source label and the tag's web
	 * address are appended.
	 */
	private void shareContent() {
		String str = getString(R.string.attach_bracket_left)
				+ this.tag.getText().toString()
				+ getString(R.string.attach_bracket_right)
				+ Str.removeHtml(originReason);
		if(str.length()>90){
			str=str.substring(0, 90)+"...";
		}
		str+= getString(R.string.info_share_source)+ "http://www.tagsite.example/tag/" + tid;
		
		shareToOutside(Str.removeHtml(originReason),str);
	}

	private void vistPerson(Message msg) {
		String n = msg.obj.toString().replace("@", "").replace(",", "");
		if (n.equals(app.getSpString(R.string.key_user_nick))) {
			Intent intent = new Intent(this, UserActivity.class);
			Bundle b = new Bundle();
			intent.putExtras(b);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			if (HomeActivity.tabHost != null) HomeActivity.tabHost.setCurrentTab(2);
		} else {
			Intent intent = new Intent(this, PersonActivity.class);
			Bundle b = new Bundle();
			b.putString("qnick", n);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	/**
	 * Same routing as vistPerson, but compares against the stored uid and passes "quid" to the
	 * person page.
	 */
	private void visitPerson(String quid) {
		if (quid.equals(app.getSpString(R.string.key_user_uid))) {
			Intent intent = new Intent(this, UserActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle b = new Bundle();
			intent.putExtras(b);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, PersonActivity.class);
			Bundle b = new Bundle();
			b.putString("quid", quid);
			intent.putExtras(b);
			startActivity(intent);
		}
	}	

	/**
	 * Flags are read and cleared in one step, so each result from ReplyActivity or the edit screen
	 * is applied once. A new comment is prepended locally without a request; an edit reloads the
	 * tag body while keeping the current comments.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (app.getSpBoolean(R.string.key_has_new_comment)) {
			app.setSpBoolean(R.string.key_has_new_comment, false);
			addNewComm();
		}
		if(app.getSpBoolean(R.string.key_has_new_edit)){
			app.setSpBoolean(R.string.key_has_new_edit, false);
			isUpdateComment=false;
			processData();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		commentList = null;
		processData();
	}

	/**
	 * Clearing the new-comment flag here keeps a leftover flag from adding a stale local comment
	 * on the first onResume.
	 */
	private void processData() {
		tid = this.getIntent().getExtras().getString("tid");
		MLog.v(TAG, "tid="+tid);

		app.setSpBoolean(R.string.key_has_new_comment, false);
		setBasicData();
	}

	/**
	 * Builds a comment object in the server's shape from values stored in preferences by the reply
	 * flow: type 1, empty "at" and "to", and the current user as "fr". Inserting it at index 0 and
	 * rebuilding the adapter shows it at the top without refetching.
	 */
	private void addNewComm() {
		JSONObject j = new JSONObject();
		try {
			j.put("_id", app.getSpString(R.string.key_transfer_last_cmsid));
			j.put("type", 1);
			JSONArray atArr = new JSONArray();
			j.put("at", atArr);
			j.put("cont", app.getSpString(R.string.key_last_comment_content));
			JSONObject frObj = new JSONObject();
			frObj.put("aid", app.getSpString(R.string.key_user_uid));
			frObj.put("avatar", app.getSpString(R.string.key_user_avatar));
			frObj.put("nn", app.getSpString(R.string.key_user_nick));
			frObj.put("sex",
					Integer.parseInt(app.getSpString(R.string.key_user_sex)));
			j.put("fr", frObj);
			j.put("time", app.getSpString(R.string.key_last_comment_time));
			JSONObject toObj = new JSONObject();
			j.put("to", toObj);
			if (commentList == null)
				commentList = new ArrayList<JSONObject>();
			commentList.add(0, j);
			adapter = new CommentsAdapter(this, commentList);
			talkList.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Header and footer views are added before any adapter is set, which older ListView versions
	 * require. The header holds the tag body, and the footer is the "load more" row handled as
	 * foot_root in onClick.
	 */
	private void setView() {
		btnBar = (LinearLayout) this.findViewById(R.id.btnBar);
		this.findViewById(R.id.btn_right1).setVisibility(View.GONE); 
		this.findViewById(R.id.btn_right2).setVisibility(View.GONE); 
		TextView rightBtn=(TextView)this.findViewById(R.id.btn_right_text);
		rightBtn.setText(getString(R.string.btn_match));
		rightBtn.setOnClickListener(this);
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		TextView tv_pageTitle = (TextView) this.findViewById(R.id.bar_title);
		tv_pageTitle.setText(getString(R.string.page_title_conversation));
		cont_fwd=findViewById(R.id.cont_forward_btns);
		tv_line=findViewById(R.id.tv_line);
		btn_read=(ImageView)this.findViewById(R.id.btn_read);
		btn_read.setOnClickListener(this);

		talkList = (ListView) this.findViewById(R.id.talkList);
		talkList.setDivider(null);
		talkList.setDividerHeight(0);
		View headView = LayoutInflater.from(this).inflate(
				R.layout.view_talklist_header, null);
		talkList.addHeaderView(headView);
		tv_easymap=(TextView)headView.findViewById(R.id.tv_easymap);
		tv_easymap.setOnClickListener(this);
		
		findViewById(R.id.btn_follow_user).setOnClickListener(this);

		footView = LayoutInflater.from(this).inflate(
				R.layout.item_foot_load_more, null);
		talkList.addFooterView(footView);
		footView.setOnClickListener(this);

		talkList.setOnScrollListener(this);
		btn_reply = (ImageView) this.findViewById(R.id.btn_reply);
		btn_forward = (ImageView) this.findViewById(R.id.btn_forward);
		btn_like = (ImageView) this.findViewById(R.id.btn_like);
		replyNum = (TextView) this.findViewById(R.id.replyNum);
		forwardNum = (TextView) this.findViewById(R.id.forwardNum);
		favNum = (TextView) this.findViewById(R.id.favNum);
		favNum.setOnClickListener(this);
		replyNum.setOnClickListener(this);
		forwardNum.setOnClickListener(this);
		btn_reply.setOnClickListener(this);
		btn_forward.setOnClickListener(this);
		btn_like.setOnClickListener(this);

		avatar = (ImageView) headView.findViewById(R.id.avatar);
		avatar.setOnClickListener(this);
		attachImg = (LoadingImageView) headView.findViewById(R.id.attachedImg);
		attachImg.setOnClickListener(this);
		author = (TextView) headView.findViewById(R.id.author);
		tag = (TextView) headView.findViewById(R.id.tag);
		at = (TextView) headView.findViewById(R.id.at);
		reason = (WebView) headView.findViewById(R.id.reason);
		time = (TextView) headView.findViewById(R.id.time);
		tv_intro = (TextView) headView.findViewById(R.id.tv_intro);
		tv_essay = (TextView) headView.findViewById(R.id.tv_essay);
		btn_gallery = (TextView) headView.findViewById(R.id.tv_togallery);

		// JavaScript is enabled for the image and flash scripts appended to the content. The
		// "myjs" name must match the window.myjs.onClick call that preFlashJs writes.
		reason.getSettings().setDefaultTextEncodingName("utf-8");
		reason.setBackgroundColor(getResources().getColor(R.color.bg_webiview)); // 设置背景色
		reason.getSettings().setUseWideViewPort(false);
		reason.getSettings().setJavaScriptEnabled(true);
		reason.addJavascriptInterface(new MyJsInterface(), "myjs");

		tv_essay.setOnClickListener(this);
		btn_gallery.setOnClickListener(this);
		this.findViewById(R.id.btn_more).setOnClickListener(this);
		
		fwdCont=(RelativeLayout)headView.findViewById(R.id.fwdCont);
		fwdCont.setOnClickListener(this);
	}

	/**
	 * Fetches tag/display for tid. The reply carries both the tag and its first comment page, so
	 * one request fills the header and, unless isUpdateComment is false, the list.
	 */
	private void setBasicData() {
		RequestParams p = new RequestParams();
		p.put("tid", tid);

		showDialog(0);
		Web.executeGet(Web.getBaseUrl() + "tag/display", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				try {
					setBasicView(json);
					tv_intro.setVisibility(View.GONE);
					btnBar.setVisibility(View.VISIBLE);
					if (isUpdateComment) {
						setCommentView(json);
					} else {
						isUpdateComment = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String arg1) {
				removeDialog(0);
			}
		});
	}

	/**
	 * Appends one page to commentList, rebuilds the adapter and restores listPos. A page shorter
	 * than 25 is taken as the last one, so the footer is hidden. A full page records its last _id
	 * as lastId for loadComm. getCount includes the header and footer rows, so a count above 2
	 * with an empty page means comments already exist, and the user is told there are no more.
	 */
	private void setCommentView(JSONObject json) throws JSONException {
		JSONArray jarr = json.getJSONArray("comments");
		int len = jarr.length();
		if (commentList == null)
			commentList = new ArrayList<JSONObject>();
		for (int i = 0; i < len; i++) {
			commentList.add(jarr.getJSONObject(i));
		}
		adapter = new CommentsAdapter(this, commentList);
		talkList.setAdapter(adapter);
		talkList.setSelection(listPos);

		if (len < 25) {// 每次25条返回
			footView.setVisibility(View.GONE);
		} else {//请求更多
			footView.setVisibility(View.VISIBLE);
			lastId = jarr.getJSONObject(len - 1).getString("_id");
		}

		if (len == 0 && talkList.getCount() > 2) {
			Utils.getInstance().makeToast(R.string.feedback_no_more_content);
		}

	}

	/**
	 * Fills the header from json.tag. Any missing field raises JSONException, which is caught once
	 * at the end, so fields after the failing one keep their previous values.
	 */
	private void setBasicView(JSONObject json) {
		try {
			JSONObject tagObj = json.getJSONObject("tag");
			// aid drives ownership. The user's own tags hide the forward bar and the follow
			// suggestion; for others the forward bar shows only if "hasforword" is false.
			aid = tagObj.getJSONObject("auth").getString("id"); // 记录作者id
			if (aid.equals(app.getSpString(R.string.key_user_uid))) {// 自己的tag
				toggleFwdBtn(false);
				isMyTag=true;
			} else {
				if (tagObj.getBoolean("hasforword")) {// 已转发了
					toggleFwdBtn(false);
				} else {
					toggleFwdBtn(true);
				}
				isMyTag=false;
			}
			
			if(!isMyTag){
				boolean isFollowed=tagObj.getJSONObject("auth").getBoolean("isfocus");
				if(!isFollowed){
					findViewById(R.id.recommendCont).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.recommendCont).setVisibility(View.GONE);
				}
			}else{
				findViewById(R.id.recommendCont).setVisibility(View.GONE);
			}		

			String avatarUrl = tagObj.getJSONObject("auth").getString("avatar");

			if (tagObj.getBoolean("pub")) {// 公开的tag
				isPub=true;
				btn_forward.setImageResource(R.drawable.btn_forward);
			} else {
				isPub=false;
				btn_forward.setImageResource(R.drawable.btn_forward_disabled);
			}

			// org.json returns the text "null" for JSON null, so both that and "" fall back to the
			// bundled avatar.
			if (avatarUrl.equals("null") || avatarUrl.equals("")) {
				Bitmap bm = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.default_user_128);
				avatar.setImageBitmap(Img.toRoundCorner(bm, 12));
			} else {
				avatarUrl = Web.replaceImgInsertUrl(avatarUrl, "64/");
				AsyncImageLoader.loadBitmap(avatarUrl,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bm, String imageUrl) {
								avatar.setImageBitmap(Img.toRoundCorner(bm, 7));
							}
						});
			}

			author.setText(tagObj.getJSONObject("auth").getString("nn"));
			tag.setText(Html.fromHtml(tagObj.getString("tag")).toString());
			tagStr=tag.getText().toString();
			
			btn_read.setVisibility(View.GONE);
			isLongEssay=false;

			// "null" here is again JSON null returned as text; the WebView is hidden and
			// originReason reset so later actions see empty content.
			if (tagObj.getString("cont").equals("null")) {
				reason.setVisibility(View.GONE);
				originReason = "";
			} else {
				reason.setVisibility(View.VISIBLE);
				originReason = tagObj.getString("cont");

				// Content holding the "<TEXTFORMAT LEADING" marker is flattened to plain text,
				// with each closing </P> turned into a newline.
				if (originReason.contains("<TEXTFORMAT LEADING")) {// for older data
					originReason = originReason.replaceAll("</P>", "\n");
					originReason = Str.removeHtml(originReason);
				}
				tv_easymap.setVisibility(View.GONE);
				if (isEasyMap()) {
					tv_easymap.setVisibility(View.VISIBLE);
				}
				
				
				// Long content is over 500 characters after tags are stripped; it shows the
				// read-helper button, which onScroll also uses.
				isLongEssay= Str.removeHtml(originReason).length()>500;
				if(isLongEssay){
					btn_read.setVisibility(View.VISIBLE);
				}else{
					btn_read.setVisibility(View.GONE);
				}
				
				String formatStr = null;

				Pattern p = Pattern.compile("<[^>]+>");
				Matcher m = p.matcher(originReason);
				
				formatStr = originReason;
				MLog.i(TAG, "originReason="+originReason);
				// Any tag-like "<...>" sequence marks the content as HTML, which is cleaned. Plain
				// text is escaped and its links made clickable, and every newline becomes <br/> in
				// both cases.
				if (m.find()) {//is Html Cont
					formatStr = Util.cleanHtml(formatStr);
				} else {//not html Cont
					formatStr = Str.escapeChar(formatStr);
					formatStr = Str.convert2link(formatStr);					
				}

				formatStr = formatStr.replaceAll("\n", "<br/>");
				
				View mc=findViewById(R.id.mainCont);
				mc.measure(0, 0);
				int widthpx=mc.getMeasuredWidth();
				int widthDp=Utils.dip2px(this,widthpx);
				
				// The inline style removes body padding and margin, forces long words to wrap and
				// sizes emoticon images (class "face") to 24px.
				String cssStyle="<style>body{padding:0 !important;margin:0 !important;word-wrap:break-word !important}"
						+" .face{width:24px}"
						+"</style>";				
				formatStr = cssStyle+formatStr;		
				formatStr=Tag.convertFace(formatStr, true);
				
				// Web.haveNetWork() is called just before Web.connectionType is read. A value of 0
				// selects the click-to-load image script; any other value selects the one that
				// only shrinks wide images.
				Web.haveNetWork();
				if (Web.connectionType == 0) {
					formatStr += preImgJs();
				} else {
					formatStr += afterImgJs();
				}
				formatStr += preFlashJs();


				MLog.i(TAG, "formatStr=" + formatStr);
				// A null base URL with the utf-8 type loads the assembled HTML directly.
				reason
						.loadDataWithBaseURL(null, formatStr, "text/html", "utf-8",
								null);
			}

			String replyCount = tagObj.getString("cms");
			// Reply and forward counts are shortened by Str.shrinkSum and shown in parentheses.
			// changeFavNum relies on the favourite count keeping the "(n)" form.
			replyNum.setText(" (" + Str.shrinkSum(replyCount) + ")");

			String forwardCount = tagObj.getString("fwd");
			forwardNum.setText(" (" + Str.shrinkSum(forwardCount) + ")");

			String timeStr = Utils.getInstance().convertTime2Full(
					tagObj.getString("time"));
			time.setText(timeStr);

			// The forward-source box shows for forwarded tags and for private ones; the forward
			// sign and fid are set only when "isfwd" is true.
			if (tagObj.getJSONObject("type").getBoolean("isfwd") || !isPub) {
				fwdCont.setVisibility(View.VISIBLE);
			} else {
				fwdCont.setVisibility(View.GONE);
			}

			isForward = false;
			if (tagObj.getJSONObject("type").getBoolean("isfwd")) {// 显示“转载”标志
				isForward = true;
				this.findViewById(R.id.fwdSign).setVisibility(View.VISIBLE);
				fid = tagObj.getJSONObject("type").getJSONObject("fwd")
						.getString("tid");
			} else {// 不显示“转载”标志
				this.findViewById(R.id.fwdSign).setVisibility(View.GONE);
			}
			if (isPub) {// 公开的tag
				this.findViewById(R.id.privateSign).setVisibility(View.GONE);
			} else {// 私有tag
				this.findViewById(R.id.privateSign).setVisibility(View.VISIBLE);
			}

			JSONArray imgArr = tagObj.getJSONArray("img");
			int len = imgArr.length();
			isMultiImg = len > 1;
			imgUrls = new String[len];
			for (int m = 0; m < len; m++) {
				if(imgArr.getString(m).contains("http://")){
					imgUrls[m] = imgArr.getString(m);
				}else{
					imgUrls[m] = Web.replaceImgInsertUrl(imgArr.getString(m),
						"640/");
				}
			}
			if (len > 0) {
				attachImg.setVisibility(View.VISIBLE);
				AsyncImageLoader.loadBms(new LoadingImageView[] { attachImg },
						new String[] { imgUrls[0] });// 加载第一张
			} else {
				attachImg.setVisibility(View.GONE);
			}

			if (len > 1) {// 显示multi图片
				btn_gallery.setVisibility(View.VISIBLE);
				String s = getString(R.string.btn_to_gallery);
				// Every "x" in the gallery label is replaced with the image count, e.g. 3 images
				// fill "x" with "3".
				s = s.replace("x", len + "");
				btn_gallery.setText(s);
			} else {// 不显示multi图片
				btn_gallery.setVisibility(View.GONE);
			}

			isFavTag = tagObj.getBoolean("isfav");
			if (isFavTag) {
				btn_like.setImageResource(R.drawable.btn_liked);
			} else {
				btn_like.setImageResource(R.drawable.btn_tolike);
			}

			String favStr = "(" + tagObj.getString("fav") + ")";
			favNum.setText(favStr);

			JSONArray atArr = tagObj.getJSONArray("at");
			if (atArr.length() == 0) {
				at.setVisibility(View.GONE);
			} else {
				at.setVisibility(View.VISIBLE);
				String atStr = "";
				int lenAt = atArr.length();
				// Names are joined as "@a,@b,@c" and linked through the handler, which receives
				// the clicked piece and strips "@" and "," in vistPerson.
				for (int i = 0; i < lenAt; i++) {
					if (i == 0) {
						atStr = "@"
								+ atArr.getJSONObject(i).getString("nn");
					} else {
						atStr += ",@"
								+ atArr.getJSONObject(i).getString("nn");
					}
				}
				At.addLinkToTextView(at, atStr, handler);
			}

			// A cid of "null" means no linked article; otherwise the label's "x" is filled with
			// the article title and cid is kept for visitEssay.
			if (tagObj.getJSONObject("type").getJSONObject("cms")
					.getString("cid").equals("null")) {
				tv_essay.setVisibility(View.GONE);
			} else {
				tv_essay.setVisibility(View.VISIBLE);
				String str = getString(R.string.attach_tag_for_essay);
				str = str.replace(
						"x",
						tagObj.getJSONObject("type").getJSONObject("cms")
								.getString("title"));
				tv_essay.setText(str);
				cid = tagObj.getJSONObject("type").getJSONObject("cms")
						.getString("cid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Script for HTML content that swaps every non-face image for a placeholder image and keeps
	 * the real source in alt. A tap restores the source and, if the original width is above
	 * maxwidth, scales width and height down proportionally. maxwidth is written into the script
	 * as (screen.width-16)/density+0.5; with density 2.0 and screen.width 720 that is 352.5, and
	 * the placeholder height is 100*352.5/480 = 73.4. It runs on DOMContentLoaded.
	 */
	private String preImgJs() {
		DisplayMetrics dm = new DisplayMetrics();
		float r = this.getApplicationContext().getResources()
				.getDisplayMetrics().density;

		String str = 
				"<script type=\"text/javascript\">"
				+ "function ResizeImages(){"
				+ "var myimg,oldwidth; "
				+ "var maxwidth=(screen.width-16)/"+r+"+0.5; "//最大的宽度为屏幕宽度 							
				+ "var len = document.images.length;"
				+ "for(i=0;i <len;i++){" + "myimg = document.images[i];if(myimg.className!=\"face\"){"
				+ "myimg.alt=myimg.src;"
				+ "myimg.oriw=myimg.width;myimg.orih=myimg.height;"

				+ "myimg.style.width=maxwidth;"
				+ "myimg.style.height=(100*maxwidth/480);"				
				+ "myimg.src=\"file:///android_res/drawable/btn_img_in_webview.png\";"				
				+ "myimg.onclick=function(e){if(e.target.oriw>maxwidth){e.target.setAttribute('width',maxwidth);" +
						"e.target.setAttribute('height',(e.target.orih*maxwidth/e.target.oriw));}e.target.style.width  = '';e.target.style.height = '';e.target.src=e.target.alt;}"
				+ " } }; };"
				+ "if(true){"
				+ "function DOMContentLoaded(){"
				+ "ResizeImages();"
				+ "}"
				+ "document.addEventListener( 'DOMContentLoaded', DOMContentLoaded, false );"
				+ "}" 
				+ "</script>";
		return str;
	}
	
	/**
	 * Same width cap as preImgJs, but images load at once and only those wider than maxwidth are
	 * rescaled, with height kept in proportion.
	 */
	private String afterImgJs() {
		DisplayMetrics dm = new DisplayMetrics();
		float r = this.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		
		String str = 
				"<script type=\"text/javascript\">"
				+ "function ResizeImages(){"
				+ "var myimg,oldwidth; "
				+ "var maxwidth=(screen.width-16)/"+r+"+0.5; "//最大的宽度为屏幕宽度 
				
				+ "var len = document.images.length;"
				+ "for(i=0;i <len;i++){" + "myimg = document.images[i];if(myimg.className!=\"face\"){"
				+ "if(myimg.width>maxwidth){myimg.setAttribute('width',maxwidth);" +
						"myimg.setAttribute('height',(myimg.height*maxwidth/myimg.width));"
				+ "}myimg.style.width  = '';myimg.style.height = '';} } };"
				+ "if(true){"
				+ "function DOMContentLoaded(){"
				+ "ResizeImages();"
				+ "}"
				+ "document.addEventListener( 'DOMContentLoaded', DOMContentLoaded, false );"
				+ "}" 
				+ "</script>";
		return str;
	}

	/**
	 * The script calls replaceFlash() before its declaration, which works because JavaScript
	 * hoists function declarations. Being appended after the content, it runs once the embeds
	 * exist and replaces each one with a grey centred bar showing the view-flash text; tapping the
	 * bar calls the "myjs" bridge.
	 */
	private String preFlashJs() {
		String str = "<script type=\"text/javascript\">"
				+ "replaceFlash();"
				+ "function replaceFlash(){"
				+ "var flasharr=document.getElementsByTagName(\"embed\");"
				+ "var len=flasharr.length;"
				+ "for(var i=0;i<len;i++){"
				+ "var p=flasharr[i].parentNode;"
				+ "p.removeChild(flasharr[i]);"
				+ "var t=document.createElement(\"p\");"
				+ "t.style.width=\"100%\";"
				+ "t.style.height=\"30px\";"
				+ "t.style.lineHeight=\"30px\";"
				+ "t.style.textAlign=\"center\";"
				+ "t.style.backgroundColor=\"#b3b3b3\";"
				+ "t.style.color=\"#fff\";"
				+ "var para=document.createTextNode(\""
				+ getString(R.string.info_view_flash)
				+ "\");"
				+ "t.appendChild(para);"
				+ "t.onclick=function(){window.myjs.onClick()};"
				+ "p.appendChild(t);"
				+ "}"
				+ "}"
				+ "</script>";
		return str;
	}
	@SuppressWarnings("unused")
	final class MyJsInterface {

		  public void onClick() {
		    Intent intent = new Intent();
		    intent.setAction("android.intent.action.VIEW");
		    Uri content_url = Uri.parse("http://www.tagsite.example/tag/"+tid);
		    intent.setData(content_url);
		    startActivity(intent);
		  }
		}

	private void toggleFwdBtn(boolean isAllow) {
		if (isAllow) {
			tv_line.setVisibility(View.VISIBLE);
			cont_fwd.setVisibility(View.VISIBLE);
		} else {
			tv_line.setVisibility(View.GONE);
			cont_fwd.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends the opposite of the current state as "isFav". Only after success are the icon,
	 * isFavTag and the count flipped, and the list-refresh flag raised, so a failed request
	 * changes nothing on screen.
	 */
	private void favRequest() {
		RequestParams p = new RequestParams();
		p.put("tid", tid);
		if (isFavTag) {
			p.put("isFav", "false");
		} else {
			p.put("isFav", "true");
		}

		Tag.favTag(p, isFavTag, new Tag.FavCallBack() {
			@Override
			public void callBack(JSONObject json) {
				if (isFavTag) {
					btn_like.setImageResource(R.drawable.btn_tolike);
					Utils.getInstance().makeToast(
							R.string.feedback_cancel_fav_success);
				} else {
					btn_like.setImageResource(R.drawable.btn_liked);
					Utils.getInstance().makeToast(R.string.feedback_fav_success);
				}
				isFavTag = !isFavTag;
				changeFavNum();
				app.setSpBoolean(R.string.key_has_new_fav_for_list, true);
			}

			public void onFail() {

			}
		});

	}

	/**
	 * Content counts as a map when its stripped text starts with "!" or the full-width "！"; an
	 * empty string is rejected before substring is called.
	 */
	private boolean isEasyMap(){
		String str = Str.removeHtml(originReason);

		if (!str.equals("") && (str.substring(0, 1).equals("!")||str.substring(0, 1).equals("！"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads the number between the parentheses and steps it by the new state, e.g. "(12)" becomes
	 * "(13)" after a favourite succeeds and "(11)" after one is removed.
	 */
	private void changeFavNum() {
		String numStr = favNum.getText().toString();
		int num = Integer.parseInt(numStr.substring(1, numStr.length() - 1));
		if (isFavTag) {
			num++;
		} else {
			num--;
		}
		numStr = "(" + num + ")";
		favNum.setText(numStr);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_MORE_MY:
			dialog = new ListDialog(this, handler, dialog_respond_my,
					getDialogMenu());
			break;
		case DIALOG_MORE_OTHER:
			dialog = new ListDialog(this, handler, dialog_respond_other,
					getDialogMenu());
			break;	
		case DIALOG_MORE_MY_LONG:
			dialog = new ListDialog(this, handler, dialog_respond_my_long,
					getDialogMenu());
			break;
		case DIALOG_CONFIRM_EDIT:
			dialog = new ConfirmDialog(this,
					R.string.feedback_can_not_edit_pelredor_created_by_web,
					editListener);
			break;		
		case DIALOG_FORWARD:
			dialog = new EditDialog(this, R.string.hint_change_tag_in_pelredor,
				R.string.dialog_forward_title, R.string.dialog_forward_info,
				1, handler, FORWARD_OK, tagStr, R.string.btn_forward);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Menu labels come from the own-tag or other-tag array to match the code array passed with
	 * them.
	 */
	private String[] getDialogMenu(){
		String[] items = getResources().getStringArray(R.array.tag_menu_my);
		if (!isMyTag) {
			items = getResources().getStringArray(
					R.array.tag_menu_other);
		}
		return items;
	}
	/**
	 * Confirm action for editing HTML content: editTag(true) strips the markup before opening the
	 * editor.
	 */
	View.OnClickListener editListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			editTag(true);
			removeDialog(DIALOG_CONFIRM_EDIT);
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.foot_root:
			loadComm();
			break;		
		case R.id.replyNum:
			toReply();
			break;
		case R.id.forwardNum:
			toForward();
			break;
		case R.id.avatar:
			Message m = new Message();
			m.what = VISIT_PERSON_UID;
			m.obj = aid;
			handler.sendMessage(m);
			break;
		// One image opens full size; several open the gallery.
		case R.id.attachedImg:
			if (isMultiImg) {
				visitGallery();
			} else {
				displayImg();
			}
			break;
		case R.id.btn_like:
			favRequest();
			break;
		case R.id.btn_read:
			openReadHelper();
			break;
		case R.id.btn_reply:
			toReply();
			break;
		case R.id.favNum:
			favRequest();
			break;
		case R.id.btn_forward:
			toForward();
			break;
		case R.id.btn_more:
			if (isMyTag) {
				showDialog(DIALOG_MORE_MY);
			} else {
				showDialog(DIALOG_MORE_OTHER);
			}
			break;		
		case R.id.btn_follow_user:
			followUser();
			break;
		case R.id.fwdCont:
			visitOriginalTag();
			break;
		case R.id.tv_togallery:
			visitGallery();
			break;
		case R.id.tv_essay:
			visitEssay();
			break;
		case R.id.tv_easymap:
			visitMap();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_right_text:
			enterMatch();
			break;
		default:
			break;
		}
	}

	/**
	 * Strips the content to plain text, stores its structured form in preferences under the map
	 * key for EasyMapActivity to read, and then starts that screen.
	 */
	private void visitMap() {
		String str = Str.removeHtml(originReason);
		app.setSpString(R.string.key_transfer_map, Structure.structurelizeData(str).toString());
		startActivity(new Intent(this, EasyMapActivity.class));
	}

	/**
	 * Swaps the "/640/" size segment for "/ori/" to show the original of the first image.
	 */
	private void displayImg() {
		Intent intent = new Intent(this, ImageWebviewActivity.class);
		Bundle b = new Bundle();
		b.putString("image_url", imgUrls[0].replace("/640/", "/ori/"));
		intent.putExtras(b);
		startActivity(intent);
	}

	private void visitGallery() {
		Bundle b = new Bundle();
		b.putStringArray("urls", imgUrls);
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Does nothing when the tag has no linked article, since cid stays null.
	 */
	private void visitEssay() {
		if (cid != null) {
			Intent intent = new Intent(this, ContentActivity.class);
			Bundle b = new Bundle();
			b.putString("cid", cid);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	/**
	 * Follows the author; on success the follow count is raised and the suggestion box hidden.
	 */
	private void followUser() {
		RequestParams p = new RequestParams();
		p.put("quid", aid);
		p.put("isFocus", "true");
		showDialog(0);
		Web.executePost(Web.getBaseUrl() + "relation/focus", p,
				new Web.CallBack() {
					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						removeDialog(0);
						Utils.getInstance().makeToast(
								R.string.feedback_succeed_follow);
						Utils.getInstance().updateFollowNum(true);
						findViewById(R.id.recommendCont).setVisibility(View.GONE);
					}

					public void onFail(String s) {
						removeDialog(0);
					}
				});
	}
	
	private void enterMatch() {
		Intent intent = new Intent(this, DiscoverActivity.class);
		Bundle b = new Bundle();
		b.putInt("type", 2);
		b.putBoolean("isFromNewPelredor", false);
		b.putString("tid", tid);
		intent.putExtras(b);		
		startActivity(intent);
	}

	/**
	 * Opens the source of a forwarded tag in a new instance of this activity; fid is only set when
	 * the tag is a forward.
	 */
	private void visitOriginalTag() {
		if (fid != null) {
			Intent intent = new Intent(this, ConversationActivity.class);
			Bundle b = new Bundle();
			b.putString("tid", fid);
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	/**
	 * Requests the comment page after lastId. The reply goes through setCommentView, which appends
	 * it and updates the footer and lastId again.
	 */
	private void loadComm() {
		RequestParams p = new RequestParams();
		p.put("tid", tid);
		p.put("lastId", lastId);
		Web.executeGet(Web.getBaseUrl() + "comment/tlist", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				try {
					setCommentView(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String s) {
				removeDialog(0);
			}
		});
	}


	/**
	 * Only tags owned by someone else can be forwarded.
	 */
	private void toForward() {
		if (!isMyTag) {
			showDialog(DIALOG_FORWARD);
		}
	}
	
	private void toReply(){
		Intent intent = new Intent(this, ReplyActivity.class);
		Bundle b = new Bundle();
		b.putString("tid", tid);
		b.putString("type", "tag");
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			listPos = talkList.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Row 0 is the header, so the action bar and the read button show only while the tag body
		// is at the top of the list.
		if (firstVisibleItem == 0) {
			btnBar.setVisibility(View.VISIBLE);		
			
			if(isLongEssay){
				btn_read.setVisibility(View.VISIBLE);
			}else{
				btn_read.setVisibility(View.GONE);
			}
		} else {
			btnBar.setVisibility(View.GONE);
			btn_read.setVisibility(View.GONE);
		}
	}
	
	/**
	 * HTML content can't be edited as is; it shows a confirm dialog and returns false, and editing
	 * then goes on through editListener.
	 */
	private boolean checkBeforeEdit() {
		String regEx_html = "<[^>]+>";
		Pattern p = Pattern.compile(regEx_html);
		Matcher m = p.matcher(originReason);
		if (m.find()) {
			showDialog(DIALOG_CONFIRM_EDIT);
			return false;
		}else{
			return true;
		}		
	}
	
	/**
	 * For HTML content, <br> and <br/> become newlines before tags are stripped, so line breaks
	 * survive in the editor. This replaces originReason itself.
	 */
	private void editTag(boolean isContainsHtml) {
		if(isContainsHtml){//containe html
			originReason=originReason.replaceAll("<br>", "\n");
			originReason=originReason.replaceAll("<br/>", "\n");
			originReason = Str.removeHtml(originReason);
		}
		
		Intent intent = new Intent(this, AttachActivity.class);
		Bundle b = new Bundle();
		b.putBoolean("isEdit", true);
		b.putString("reason", originReason);
		b.putString("tag", tag.getText().toString());
		b.putBoolean("isPrivate", !isPub);
		b.putString("tid", tid);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	/**
	 * Sets the inherited message id and OK listener before showing dialog 2, so that dialog is
	 * shown with the tag-deletion text and action.
	 */
	private void setDelDialog(){
		strId=R.string.info_confirm_to_del_tag;
		oklistener=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				delItem();
				ConversationActivity.this.removeDialog(2);
			}			
		};
		showDialog(2);
	}

	/**
	 * On success the total tag count is lowered by one and the screen closes; a failure shows the
	 * timeout message.
	 */
	private void delItem() {
		RequestParams p = new RequestParams();
		p.put("tid", tid);
		showDialog(0);
		Tag.delTag(p, new Tag.DelCallBack() {
			public void callBackOnFail() {
				removeDialog(0);
				Utils.getInstance().makeToast(R.string.web_error_timeout);
			}

			@Override
			public void callBack(JSONObject json) {
				removeDialog(0);
				Utils.getInstance().updateTotalTagsSum(-1);
				finish();
			}
		});
	}
	
	/**
	 * Copies "[tag]" plus the content with <br> and <br/> turned into newlines and other tags
	 * stripped.
	 */
	private void copyTag() {
		String temp=originReason.replaceAll("<br>", "\n");
		temp=temp.replaceAll("<br/>", "\n");
		String str = "[" + tag.getText().toString() + "]"
				+ Str.removeHtml(temp);
		ClipboardManager clip = (ClipboardManager) this
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(str);
		Utils.getInstance().makeToast(R.string.feedback_copied_to_clipboard);
	}

	/**
	 * Row state kept in the view's tag. The click listeners read it at click time, so a recycled
	 * row acts on the comment it is showing now.
	 */
	private static class ViewHolder {
		TextView talker;
		ImageView replyAvatar;
		TextView replyWords;
		ImageView replyBtn;
		TextView replyTime;
		String reid;
		boolean isMyComm;
		String cmsid;
		// position of the comment currently bound to this row
		int position;
	}

	/**
	 * Adapter over the shared commentList. It is recreated with that same list after each change
	 * instead of being notified.
	 */
	class CommentsAdapter extends ArrayAdapter<JSONObject> {
		Map<Integer, View> viewMap = new HashMap<Integer, View>();
		List<JSONObject> data;
		LayoutInflater inflater;
		Context ctx;
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		AppContext app;

		public CommentsAdapter(Context context, List<JSONObject> data) {
			super(context, 0, data);
			setNotifyOnChange(true);
			this.ctx = context;
			this.data = data;
			app = (AppContext) ctx.getApplicationContext();
			this.inflater = ((Activity) context).getLayoutInflater();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			JSONObject j = data.get(position);
			ViewHolder viewHolder;
			// A new row is inflated and its listeners are attached once; recycled rows only get
			// their holder fields and content refreshed below.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_reply, null);
				viewHolder.talker = (TextView) convertView
						.findViewById(R.id.talkerName);
				viewHolder.replyAvatar = (ImageView) convertView
						.findViewById(R.id.replyAvatar);
				viewHolder.replyWords = (TextView) convertView
						.findViewById(R.id.replyWords);
				viewHolder.replyTime = (TextView) convertView
						.findViewById(R.id.replyTime);
				viewHolder.replyBtn = (ImageView) convertView
						.findViewById(R.id.replyBtn);

				final ViewHolder holder = viewHolder;
				viewHolder.replyBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the user's own comment the button deletes it; on anyone else's it
						// opens a reply.
						if (holder.isMyComm) {// 删除评论
							setDelCommDialog(holder, holder.position);
						} else {// 回复评论
							gotoReply(holder);
						}
					}
				});

				viewHolder.talker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						visitPerson(holder);
					}
				});
				viewHolder.replyAvatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						visitPerson(holder);
					}
				});
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.position = position;
			try {
				viewHolder.talker.setText(j.getJSONObject("fr")
						.getString("nn"));
				String words = j.getString("cont");
				// Type 2 is a reply to someone: the first two characters of the answer label, the
				// target's nickname and the label's third character are placed before the text.
				if (j.getInt("type") == 2) {
					String prefix = getString(R.string.attach_answer);
					words = prefix.substring(0, 2)
							+ j.getJSONObject("to").getString("nn")
							+ prefix.substring(2, 3) + j.getString("cont");
				}
					
				// Non-breaking-space entities become spaces before the text is HTML-encoded and
				// linked for @-mentions through the activity handler.
				words = TextUtils
						.htmlEncode(words.replaceAll("&#160;", " "));
				At.addLinkToTextView(viewHolder.replyWords, words,
						ConversationActivity.this.handler);
				viewHolder.cmsid = j.getString("_id");
				String timeStr = j.getString("time");
				timeStr = Utils.getInstance().convertTime2Full(timeStr);
				viewHolder.replyTime.setText(timeStr);

				viewHolder.reid = j.getJSONObject("fr").getString("aid");
				viewHolder.isMyComm = viewHolder.reid.equals(app
						.getSpString(R.string.key_user_uid));
				if (viewHolder.isMyComm) {
					viewHolder.replyBtn.setImageResource(R.drawable.btn_del);
				} else {
					viewHolder.replyBtn
							.setImageResource(R.drawable.btn_reply);
				}

				String avatarUrl = j.getJSONObject("fr").getString(
						"avatar");
				// Empty or "null" avatar URLs use the bundled image; others load the "64/" size.
				if (avatarUrl.equals("") || avatarUrl.equals("null")) {
					viewHolder.replyAvatar
							.setImageResource(R.drawable.default_user_128);
				} else {
					avatarUrl = Web.replaceImgInsertUrl(avatarUrl, "64/");
					final ViewHolder holder = viewHolder;
					AsyncImageLoader.loadBitmap(avatarUrl,
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Bitmap bm,
										String imageUrl) {
									holder.replyAvatar.setImageBitmap(bm);
								}
							});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

		// 点击头像或者用户名，查看用户主页
		private void visitPerson(ViewHolder viewHolder) {
			// Routed through the handler as VISIT_PERSON_UID, so the activity decides between the
			// user's own page and someone else's.
			Message m = new Message();
			m.what = VISIT_PERSON_UID;
			m.obj = viewHolder.reid;
			handler.sendMessage(m);
		}

		// 回复某人
		private void gotoReply(ViewHolder viewHolder) {
			Intent intent = new Intent(ConversationActivity.this,
					ReplyActivity.class);
			Bundle b = new Bundle();
			b.putString("type", "comment");
			b.putInt("commentType", 1);
			b.putString("tid", tid);
			b.putString("reid", viewHolder.reid);
			b.putString("target", viewHolder.talker.getText().toString());
			b.putString("words", viewHolder.replyWords.getText().toString());
			intent.putExtras(b);
			ConversationActivity.this.startActivity(intent);
		}

		// 删除自己的评论
		private void delMyComm(final ViewHolder viewHolder, final int position) {
			RequestParams p = new RequestParams();
			p.put("cmsid", viewHolder.cmsid);

			showDialog(0);
			Web.executePost(Web.getBaseUrl() + "comment/del", p,
					new Web.CallBack() {
						@Override
						public void setData(JSONObject json,
								AsyncHttpClient client) {
							removeDialog(0);
							commentList.remove(position);
							listPos = 0;
							adapter = new CommentsAdapter(
									ConversationActivity.this, commentList);
							talkList.setAdapter(adapter);
							talkList.setSelection(listPos);
						}

						@Override
						public void onFail(String s) {
							removeDialog(0);
						}
					});
		}

		/**
		 * Sets the inherited message id and OK listener for dialog 2 to comment deletion, then
		 * shows it.
		 */
		private void setDelCommDialog(final ViewHolder viewHolder,
				final int position) {
			strId = R.string.info_confirm_to_del_comment;
			oklistener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delMyComm(viewHolder, position);
					removeDialog(2);
				}
			};
			showDialog(2);
		}
	}

}

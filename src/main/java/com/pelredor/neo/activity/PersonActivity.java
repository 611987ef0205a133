/*
 * Shows another user's profile: basic info and counts, a follow toggle, a message button, and two
 * tabs, a tag cloud and a paged list of that user's tags. pocessData reads a uid or nickname from
 * the intent, then loadBasic fetches the profile; only after it succeeds does loadTagCloudTop
 * fetch the top-level cloud, so the server's uid is already in quid. tarr and coreTag form a stack
 * of cloud levels: tarr holds one GroupKeys per level, coreTag holds the tag that opened each
 * deeper level, and a tarr size below 2 means the top level. Clicking a cloud word fetches related
 * tags, stores them in shared preferences and opens DiscoverActivity.
 */
package com.pelredor.neo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.ImageWebviewActivity;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TagJsonAdapter;
import com.pelredor.neo.dialog.MessageDialog;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Tag;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.KeywordsFlow;
import com.pelredor.neo.view.MTextView;
import com.pelredor.neo.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, scroll, list-item and pull-to-refresh listener for its own views, so most UI
 * events arrive in the override methods below.
 */
public class PersonActivity extends BaseEndActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		MyListView.OnRefreshListener {

	public static final String TAG = "PersonActivity";
	/**
	 * Dialog ids handled in onCreateDialog; DIALOG_KNOWLEDGE shows the one-time knowledge graph
	 * intro.
	 */
	static final int DIALOG_TAG = 4097;
	static final int DIALOG_KNOWLEDGE = 4098;
	/**
	 * Page size of the tag list; a reply shorter than this hides the load-more footer.
	 */
	static final int TAGS_PER_LOAD = 25;
	/**
	 * Shared with tAdapter, so any change must be followed by notifyDataSetChanged.
	 */
	List<JSONObject> listData = new ArrayList<JSONObject>();
	MyListView taglist;
	TagJsonAdapter tAdapter;
	View footView;
	TextView title, subTitle;
	ImageView likeBtn, msgBtn, avatar;
	KeywordsFlow keywordsFlow;
	/**
	 * hasFollow mirrors the server's follow state and drives both the like button image and the
	 * value sent by followPerson.
	 */
	boolean isFirstEnter, hasFollow, hasAvatar, isMatchForCommon;
	boolean isSubTags;
	/**
	 * Id of the last loaded tag, sent as the paging cursor for the next page.
	 */
	String lastId;
	/**
	 * Only one of qnick and quid identifies the user on entry; setBasicView later overwrites quid
	 * with the server's uid.
	 */
	String qnick;
	String quid;
	int listPos;
	int totalFans = 0;
	int totalFollow = 0;
	int totalTags = 0;
	/**
	 * One GroupKeys per cloud level; index 0 is the top level and the last entry is the level on
	 * screen.
	 */
	Vector<GroupKeys> tarr = new Vector<GroupKeys>();
	View subInfoCont;
	TextView subTagMsg;
	String clickedTag;
	String longClickedTid;
	/**
	 * Parallel to tarr from its second entry on: the last element is the tag whose sub-level is
	 * shown.
	 */
	Vector<String> coreTag = new Vector<String>();
	String avatarUrl;
	private static final int MENU_SHARE = 1;
	private static final int MENU_FORWARD = 2;

	// 1001: load sub tags, 1002: search the clicked tag
	Handler tagHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
				loadSubTags();
				break;
			case 1002:
				searchTag();
				break;
			default:
				break;
			}
			// Runs after either action, so the tag dialog is dismissed even for unknown message
			// codes.
			removeDialog(DIALOG_TAG);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_person);
		setView();
		// The flag is written before the dialog is shown, so the tutorial appears only on the
		// first visit.
		if (!app.getSpBoolean(R.string.key_read_help_ta)) {
			app.setSpBoolean(R.string.key_read_help_ta, true);
			bmid = R.drawable.tutorial_ta;
			showDialog(4);
		}

		pocessData(getIntent());
	}

	/**
	 * A nickname takes precedence: quid is cleared so loadBasic queries by nickname. The cloud tab
	 * is selected before any data arrives, and tarr is still empty at that point, so nothing is
	 * drawn yet.
	 */
	private void pocessData(Intent intent) {
		Bundle b = intent.getExtras();
		if (b.containsKey("qnick")) {
			qnick = b.getString("qnick");
			quid = null;
		} else {
			quid = b.getString("quid");
			MLog.v(TAG, "quid=" + quid);
		}
		alterTabs(false);
		loadBasic();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		pocessData(intent);
	}

	/**
	 * At a sub-level the clicked word is joined with the current core tag, e.g. clickedTag "a"
	 * under core tag "b" gives "a,b"; at the top level it is "a" alone.
	 */
	private String searchword() {
		boolean isTop = tarr.size() < 2;
		return !isTop ? clickedTag + "," + coreTag.get(coreTag.size() - 1)
				: clickedTag;
	}

	/**
	 * flag is 2 for a common match and 1 otherwise, and isMatchForCommon is also passed as its own
	 * extra.
	 */
	private void searchTag() {
		Intent intent = new Intent(this, DiscoverActivity.class);
		Bundle b = new Bundle();
		b.putInt("type", 1);
		b.putString("word", searchword());
		MLog.v(TAG, "clickedTag=" + clickedTag);
		b.putInt("flag", isMatchForCommon ? 2 : 1);
		b.putBoolean("isMatchForCommon", isMatchForCommon);
		b.putBoolean("isMatchFromOther", true);
		b.putString("quid", quid);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Sends the clicked word plus up to 30 words from all loaded cloud levels. On success the
	 * related tags are saved under key_related_tags before searchTag opens the search, so the next
	 * screen can read them.
	 */
	private void loadSubTags() {
		RequestParams p = new RequestParams();
		p.put("quid", quid);
		p.put("word", clickedTag);
		p.put("list", getLastLevelTags());
		Web.executeGet(Web.getBaseCloudUrl() + "cloud/pub_next", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json,
							AsyncHttpClient client) {
						try {
							JSONArray tags = json.getJSONArray("tags");
							app.setSpString(R.string.key_related_tags,
									tags.toString());
							searchTag();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						removeDialog(0);
					}

					@Override
					public void onFail(String error) {
						removeDialog(0);
					}
				});
	}

	/**
	 * Replaces the whole level stack with a single top level built from the first group's list and
	 * clears coreTag, so a reload always returns to the top.
	 */
	private void loadTagCloudTop() {
		RequestParams p = new RequestParams();
		p.put("quid", quid);
		Web.executeGet(Web.getBaseCloudUrl() + "cloud/pub", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json,
							AsyncHttpClient client) {
						try {
							JSONArray list = json.getJSONArray("tags")
									.getJSONObject(0).getJSONArray("list");
							tarr = new Vector<GroupKeys>();
							GroupKeys g = jsonArray2VecTop(list);
							tarr.add(g);
							coreTag.clear();

							setCloudView();
							removeDialog(0);
						} catch (JSONException e) {
							e.printStackTrace();
							removeDialog(0);
						}

					}

					@Override
					public void onFail(String error) {

					}

				});
	}

	/**
	 * The empty check looks at the top level, but the words drawn come from the last level. At
	 * most 10 words reach the flow view (see feedKeywordsFlow).
	 */
	private void setCloudView() {
		int len = tarr.size();
		boolean isTop = len < 2;
		if (tarr.get(0).items.size() != 0) {
			findViewById(R.id.keywordsflow).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_notagcloud).setVisibility(View.GONE);
			GroupKeys g = tarr.get(len - 1);
			int slen = g.items.size();
			String[] group = new String[slen];
			int[] flags = new int[slen];
			for (int num = 0; num < slen; num++) {
				group[num] = g.items.get(num).word;
				flags[num] = g.items.get(num).flag;
				// The stored flag is set as soon as the first flag-0 word is met, so the intro
				// dialog is shown once across all visits.
				if (!app.getSpBoolean(R.string.key_has_read_intro_of_knowledge_graph)
						&& g.items.get(num).flag == 0) {
					showDialog(DIALOG_KNOWLEDGE);
					app.setSpBoolean(
							R.string.key_has_read_intro_of_knowledge_graph,
							true);
				}
			}

			// Old keywords are cleared before feeding so words from a previous level do not stay
			// on screen.
			keywordsFlow.rubKeywords();
			feedKeywordsFlow(keywordsFlow, group, flags);
			keywordsFlow.go2Show(1);
		} else {
			findViewById(R.id.keywordsflow).setVisibility(View.GONE);
			findViewById(R.id.tv_notagcloud).setVisibility(View.VISIBLE);
		}

		if (!isTop) {
			subInfoCont.setVisibility(View.VISIBLE);
			String s = getString(R.string.info_sub_tagcloud_explain_Ta);
			// The string resource marks the place of the core tag with the U+2021 character, and
			// that character is replaced by the quoted tag.
			s = s.replace("\u2021", "\"" + coreTag.get(coreTag.size() - 1) + "\"");
			subTagMsg.setText(s);
		} else {
			subInfoCont.setVisibility(View.GONE);
		}
	}

	/**
	 * Joins every word of every level with commas, then keeps only the last 30. For example, 35
	 * words keep words 6 to 35 (indices 5 to 34). With no levels it returns an empty string.
	 */
	private String getLastLevelTags() {
		String s = "";
		int size = tarr.size();
		if (size >= 1) {
			for (int k = 0; k < size; k++) {
				GroupKeys g = tarr.get(k);
				int slen = g.items.size();
				for (int num = 0; num < slen; num++) {
					if (s.equals("")) {
						s = g.items.get(num).word;
					} else {
						s = s + "," + g.items.get(num).word;
					}
				}
			}

			int maxLen = 30;
			String[] temp = s.split(",");
			int tempLen = temp.length;
			if (tempLen > maxLen) {
				String tempStr = "";
				for (int j = tempLen - maxLen; j < tempLen; j++) {
					if (tempStr.equals("")) {
						tempStr = temp[j];
					} else {
						tempStr = tempStr + "," + temp[j];
					}
				}
				s = tempStr;
			}
			MLog.v(TAG, "tarr size=" + size + " last level tags=" + s);
			return s;
		}
		return s;
	}

	/**
	 * Caps the feed at 10 words; flags must be at least as long as the capped word count.
	 */
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow,
			String[] arr, int[] flags) {
		int len = arr.length;
		if (len > 10) {
			len = 10;
		}
		for (int i = 0; i < len; i++) {
			keywordsFlow.feedKeyword(arr[i], flags[i]);
		}
	}

	/**
	 * Top-level entries are plain strings, and each gets flag 1.
	 */
	private GroupKeys jsonArray2VecTop(JSONArray jarr) throws JSONException {
		GroupKeys g = new GroupKeys();
		g.items = new Vector<KeywordsFlow.Keys>();
		int k = jarr.length();
		for (int l = 0; l < k; l++) {
			KeywordsFlow.Keys keys = new KeywordsFlow.Keys();
			keys.word = jarr.getString(l);
			keys.flag = 1;
			g.items.add(keys);
		}
		return g;
	}

	/**
	 * Sub-level entries are objects that carry their own word and flag.
	 */
	private GroupKeys jsonArr2StrForSub(JSONArray jarr) throws JSONException {
		GroupKeys g = new GroupKeys();
		g.items = new Vector<KeywordsFlow.Keys>();
		int k = jarr.length();
		for (int l = 0; l < k; l++) {
			KeywordsFlow.Keys keys = new KeywordsFlow.Keys();
			JSONObject obj = jarr.getJSONObject(l);
			keys.word = obj.getString("word");
			keys.flag = obj.getInt("flag");
			g.items.add(keys);
		}
		return g;
	}

	/**
	 * Prefers quid over qnick. The cloud load is chained inside the success callback so it uses
	 * the uid that setBasicView has just stored.
	 */
	private void loadBasic() {
		RequestParams p = new RequestParams();
		if (quid != null) {
			p.put("quid", quid);
		} else {
			p.put("qnick", qnick);
		}
		showDialog(0);
		Web.executeGet(Web.getBaseUrl() + "user/basic", p, new Web.CallBack() {

			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				setBasicView(json);
				loadTagCloudTop();
			}

			@Override
			public void onFail(String error) {
				removeDialog(0);
			}
		});

	}

	/**
	 * Counts arrive as strings and are parsed to ints; they decide whether the fans and follow
	 * links open and whether the tag list is shown.
	 */
	private void setBasicView(JSONObject json) {
		try {
			quid = json.getString("uid");
			totalFans = Integer.parseInt(json.getString("fans"));
			totalFollow = Integer.parseInt(json.getString("focus"));
			totalTags = Integer.parseInt(json.getString("alltags"));

			// For this one fixed uid, users who are not super users get a stripped header: the
			// counters lose their listeners and views, and the nickname is shown in the fans slot.
			if (quid.equals("4e77251e4e27e1308a000000")) {
				if (Utils.getInstance().isSuperUser()) {
					setNormalInfo(json);
				} else {
					findViewById(R.id.fansCount).setOnClickListener(null);
					findViewById(R.id.followCount).setOnClickListener(null);
					findViewById(R.id.tagCount).setOnClickListener(null);

					findViewById(R.id.downFans).setVisibility(View.GONE);
					findViewById(R.id.followCount).setVisibility(View.GONE);
					findViewById(R.id.tagCount).setVisibility(View.GONE);

					findViewById(R.id.line0).setVisibility(View.GONE);
					findViewById(R.id.line1).setVisibility(View.GONE);

					title.setText("");
					((TextView) findViewById(R.id.upFans)).setText(json
							.getString("nickname"));
				}
			} else {
				setNormalInfo(json);
			}

			hasFollow = json.getBoolean("isfocus");
			alterFollowBtn();

			// An empty string or the literal "null" means no avatar. The original-size URL is kept
			// for the full-screen viewer, while the 256 version is loaded into the header image.
			hasAvatar = !json.getString("avatar").equals("")
					&& !json.getString("avatar").equals("null");
			if (hasAvatar) {
				avatarUrl = Web.replaceImgInsertUrl(json.getString("avatar"),
						"ori/");
			}

			AsyncImageLoader.loadBitmap(
					Web.replaceImgInsertUrl(json.getString("avatar"), "256/"),
					new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bm, String imageUrl) {
							ImageView iv = (ImageView) findViewById(R.id.avatar);
							iv.setImageBitmap(bm);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setNormalInfo(JSONObject json) throws JSONException {
		title.setText(json.getString("nickname"));
		((TextView) findViewById(R.id.upTag)).setText(json
				.getString("alltags"));
		((TextView) findViewById(R.id.upFans)).setText(json.getString("fans"));
		((TextView) findViewById(R.id.upFollow)).setText(json
				.getString("focus"));
		// A distance is shown only when geo holds exactly two values.
		JSONArray geo = json.getJSONArray("geo");
		if (geo.length() == 2) {
			subTitle.setText(Str
					.calDist(this, geo.getString(0), geo.getString(1)));
		}
	}

	private void alterFollowBtn() {
		if (hasFollow) {
			likeBtn.setImageResource(R.drawable.btn_liked);
		} else {
			likeBtn.setImageResource(R.drawable.btn_tolike);
		}
	}

	/**
	 * This activity is set as the click listener of every interactive view here, so onClick
	 * dispatches on view id.
	 */
	private void setView() {
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_tagcloud).setOnClickListener(this);
		findViewById(R.id.btn_tags).setOnClickListener(this);
		likeBtn = (ImageView) findViewById(R.id.btn_right1);
		msgBtn = (ImageView) findViewById(R.id.btn_right2);
		likeBtn.setImageResource(R.drawable.btn_tolike);
		msgBtn.setImageResource(R.drawable.btn_send_msg);
		likeBtn.setOnClickListener(this);
		msgBtn.setOnClickListener(this);
		title = (TextView) findViewById(R.id.bar_title);
		subTitle = (TextView) findViewById(R.id.bar_title_sub);
		subTitle.setTextSize(10);
		subTitle.setVisibility(View.VISIBLE);
		findViewById(R.id.fansCount).setOnClickListener(this);
		findViewById(R.id.followCount).setOnClickListener(this);
		findViewById(R.id.tagCount).setOnClickListener(this);

		avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setOnClickListener(this);

		subTagMsg = (TextView) findViewById(R.id.subTagMsg);

		subInfoCont = findViewById(R.id.cont_sub_info);
		subInfoCont.setVisibility(View.GONE);
		findViewById(R.id.btn_tag_back).setOnClickListener(this);

		((TextView) findViewById(R.id.downTag)).setText(getString(R.string.info_tag_records));
		((TextView) findViewById(R.id.downFans)).setText(getString(R.string.info_fans));
		((TextView) findViewById(R.id.downFollow)).setText(getString(R.string.info_follow));

		taglist = (MyListView) findViewById(R.id.taglist);
		taglist.setCacheColorHint(0);
		taglist.setDivider(null);
		taglist.setDividerHeight(0);
		// The load-more footer is clickable; its id foot_root routes to loadListData(false).
		footView = LayoutInflater.from(this).inflate(
				R.layout.item_foot_load_more, null);
		taglist.addFooterView(footView);
		footView.setOnClickListener(this);

		taglist.setOnScrollListener(this);
		taglist.setOnItemClickListener(this);
		taglist.setonRefreshListener(this);
		// adapter of list view
		tAdapter = new TagJsonAdapter(this, listData, false);
		taglist.setAdapter(tAdapter);

		// tags like flow
		keywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsflow);
		keywordsFlow.setDuration(800l);
		keywordsFlow.setOnItemClickListener(this);
	}

	/**
	 * A refresh omits lastId to fetch the first page; otherwise it fetches the page after lastId.
	 * The footer is made visible on refresh and hidden again when a short page arrives, e.g. 25
	 * items keep it and 12 hide it.
	 */
	private void loadListData(final boolean isRefresh) {
		if (isRefresh) {
			footView.setVisibility(View.VISIBLE);
		}
		RequestParams p = new RequestParams();
		if (!isRefresh) {
			p.put("lastId", lastId);
		}
		p.put("quid", quid);
		MLog.v(TAG, "quid=" + quid);

		showDialog(0);
		Tag.requestTagList(p, new Tag.RequestTagCallBack() {

			@Override
			public void callBackOnFail() {
				if (isRefresh) {
					taglist.onRefreshComplete();
				}
				removeDialog(0);
			}

			@Override
			public void callBack(JSONObject json) {
				removeDialog(0);
				app.setSpString(R.string.key_last_refresh_time_my_tags,
						taglist.lastUpdateTime);
				// On refresh the old rows are cleared before the new page is appended, so pages
				// are not duplicated.
				if (isRefresh) {
					taglist.onRefreshComplete();
					listData.clear();
					tAdapter.notifyDataSetChanged();
				}
				try {
					JSONArray jArr = json.getJSONArray("tags");
					int len = jArr.length();
					if (len < TAGS_PER_LOAD) {
						footView.setVisibility(View.GONE);
					}
					if (len > 0) {
						// The cursor advances to the last item of this page only when the page is
						// non-empty.
						lastId = jArr.getJSONObject(len - 1).getString("_id");
						for (int i = 0; i < len; i++) {
							listData.add(jArr.getJSONObject(i));
						}
						tAdapter.notifyDataSetChanged();
					} else {
						Utils.getInstance().makeToast(
								R.string.feedback_no_more_content);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void forwardItem() {
		Intent intent = new Intent(this, ReplyActivity.class);
		Bundle b = new Bundle();
		b.putString("type", "forward");
		b.putString("tid", longClickedTid);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Any view id not listed falls to operDialog, which treats the view as a keyword label.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.foot_root:
			loadListData(false);
			break;
		case R.id.avatar:
			displayAvatar();
			break;
		case R.id.fansCount:
			if (totalFans > 0) {
				Intent intent = new Intent(this, FansFollowActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("isFansPage", true);
				b.putBoolean("isMe", false);
				b.putString("quid", quid);
				b.putInt("total", totalFans);
				intent.putExtras(b);
				startActivity(intent);
			}
			break;
		case R.id.followCount:
			if (totalFollow > 0) {
				Intent intent = new Intent(this, FansFollowActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("isFansPage", false);
				b.putBoolean("isMe", false);
				b.putString("quid", quid);
				b.putInt("total", totalFollow);
				intent.putExtras(b);
				startActivity(intent);
			}
			break;
		case R.id.tagCount:
			alterTabs(true);
			break;
		case R.id.btn_tags:
			alterTabs(true);
			break;
		case R.id.btn_tagcloud:
			alterTabs(false);
			break;
		case R.id.btn_tag_back:
			// Pops one level but never the top level, keeping tarr and coreTag in step.
			if (tarr.size() >= 2) {
				tarr.remove(tarr.size() - 1);
				coreTag.remove(coreTag.size() - 1);
				setCloudView();
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_right1:
			followPerson();
			break;
		case R.id.btn_right2:
			sendMsg();
			break;
		default:
			operDialog(v);
			break;
		}
	}

	private void displayAvatar() {
		if (hasAvatar) {
			Intent i = new Intent(this, ImageWebviewActivity.class);
			Bundle b = new Bundle();
			b.putString("image_url", avatarUrl);
			i.putExtras(b);
			startActivity(i);
		}
	}

	/**
	 * The view must be both a TextView and an MTextView. A mid of 0 marks a common match, and an
	 * empty label is ignored.
	 */
	private void operDialog(View v) {
		clickedTag = ((TextView) v).getText().toString();
		int flag = ((MTextView) v).getMid();
		isMatchForCommon = flag == 0;

		if (!clickedTag.equals("")) {
			loadSubTags();
		}
	}

	/**
	 * The tag list is fetched lazily, only when the tab is shown with a positive tag count and no
	 * rows are loaded yet. Switching to the cloud redraws it only once a level exists.
	 */
	private void alterTabs(boolean isTags) {
		TextView tags = (TextView) findViewById(R.id.btn_tags);
		TextView cloud = (TextView) findViewById(R.id.btn_tagcloud);
		if (isTags) {
			tags.setTextColor(getResources().getColor(R.color.white));
			cloud.setTextColor(getResources().getColor(R.color.brightBlue));
			findViewById(R.id.cloudContMain).setVisibility(View.GONE);
			findViewById(R.id.taglistCont).setVisibility(View.VISIBLE);
			if (totalTags > 0) {
				taglist.setVisibility(View.VISIBLE);
				findViewById(R.id.tv_notags).setVisibility(View.GONE);
				if (listData.size() == 0) {
					loadListData(true);
				}
			} else {
				taglist.setVisibility(View.GONE);
				findViewById(R.id.tv_notags).setVisibility(View.VISIBLE);
			}
		} else {
			cloud.setTextColor(getResources().getColor(R.color.white));
			tags.setTextColor(getResources().getColor(R.color.brightBlue));
			findViewById(R.id.taglistCont).setVisibility(View.GONE);
			findViewById(R.id.cloudContMain).setVisibility(View.VISIBLE);
			isSubTags = false;
			if (tarr.size() > 0) {
				setCloudView();
			}
		}
	}

	private void sendMsg() {
		Intent intent = new Intent(this, PrtMsgActivity.class);
		Bundle b = new Bundle();
		b.putString("quid", quid);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Sends the opposite of the current state, so one button both follows and unfollows.
	 */
	private void followPerson() {
		RequestParams p = new RequestParams();
		p.put("quid", quid);
		p.put("isFocus", hasFollow ? "false" : "true");
		showDialog(0);
		Web.executePost(Web.getBaseUrl() + "relation/focus", p,
				new Web.CallBack() {

					@Override
					public void setData(JSONObject json, AsyncHttpClient client) {
						removeDialog(0);
						if (hasFollow) {
							Utils.getInstance().makeToast(
									R.string.feedback_succeed_cancel_follow);
						} else {
							Utils.getInstance().makeToast(
									R.string.feedback_succeed_follow);
						}
						// Called before the flip, so true means a new follow was made.
						Utils.getInstance().updateFollowNum(!hasFollow);
						// Flips the stored state only after the server confirms the change, then
						// refreshes the button image.
						hasFollow = !hasFollow ? true : false;
						alterFollowBtn();
					}

					@Override
					public void onFail(String error) {
						removeDialog(0);
					}

				});
	}

	@Override
	public void onRefresh() {
		loadListData(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions are one ahead of adapter indexes, so position 1 maps to item 0.
		JSONObject item = tAdapter.getItem(position - 1);
		try {
			String tid = item.getString("_id");
			Bundle b = new Bundle();
			b.putString("tid", tid);
			Intent i = new Intent(this, ConversationActivity.class);
			i.putExtras(b);
			startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Records the first visible row only when scrolling stops.
			listPos = taglist.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Pull-to-refresh is allowed only while one of the first three rows is at the top.
		taglist.setRefreshState(firstVisibleItem < 3);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The only entry is forward, which opens ReplyActivity with longClickedTid.
		menu.add(0, MENU_FORWARD, 0, getString(R.string.menu_forward));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FORWARD:
			forwardItem();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_KNOWLEDGE:
			dialog = new MessageDialog(this,
					R.string.info_intro_knowledge_graph);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Holds the words and flags of one cloud level.
	 */
	private static class GroupKeys {
		public Vector<KeywordsFlow.Keys> items;
	}
}

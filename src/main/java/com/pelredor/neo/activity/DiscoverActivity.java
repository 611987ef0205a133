/*
 * Searches tags and shows clouds of related tags, with the matching content in swipeable tabs
 * below. The intent's "type" extra picks the mode: 0 for a typed search, 1 for arriving with a tag
 * whose cloud is shown, and 2 for a match run by tid. Each cloud level fetched from the server is
 * pushed onto a stack of groups together with the tag that produced it. A sliding drawer holds the
 * cloud: opening it hides the tab switcher, and closing it restores the switcher and may rerun the
 * tab search. Network callbacks and a one-shot timer post codes to a handler that manages loading
 * dialogs and the first auto-close of the drawer.
 */
package com.pelredor.neo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TabDiscoveryAdapter;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.KeywordsFlow;
import com.pelredor.neo.view.MTextView;
import com.pelredor.neo.view.MultiDirectionSlidingDrawer;
import com.pelredor.neo.view.RectangleFlowIndicator;
import com.pelredor.neo.view.ViewFlow;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现功能的主页，用于搜索所有的 tag
 */
public class DiscoverActivity extends BaseEndActivity implements View.OnTouchListener{
	public static final String TAG = "DiscoverActivity";
	
	/**
	 * Codes for messages sent to handler; the same handler is given to the tab adapter in setView,
	 * and TIMER is declared further down next to the dialog ids.
	 */
	public static final int LOADING_TAG = 1000;
	public static final int LOADING_CONT = 1001;
	public static final int FINISH_LOADING = 1002;
	public static final int FINISH_SEARCH = 1003;
	public static final int FINISH_PULL = 1004;
	
	View cont_search;
	EditText inputTag;
	ImageView btnSearch;
	
	/**
	 * Index of the visible tab, which also goes to the adapter and the indicator; mode 1 sets it
	 * from the "flag" extra and mode 2 forces it to 0.
	 */
	int currentpage = 1;//0:my list, 1:public list
	//switch cont
	ViewFlow viewFlow;
	TabDiscoveryAdapter tabAdapter;
	RectangleFlowIndicator recIndic;
	MultiDirectionSlidingDrawer mdsd;
	View switchCont;

	//cloud
	Vector<GroupKeys> tarr = new Vector<GroupKeys>();
	/**
	 * Kept parallel to tarr: entry i is the tag whose lookup produced group i, so both are pushed
	 * in pocessCloudData and popped together by the back button.
	 */
	Vector<String> coreTag = new Vector<String>();
	/**
	 * lastClickedTag is captured when the drawer opens, so the close listener can tell whether a
	 * new tag was picked while the cloud was shown.
	 */
	String clickedTag, lastClickedTag;
	KeywordsFlow keywordsFlow;
	Button  btn_back, btn_cont;
	TextView rTitle;//related tag
	View subInfoCont;

	/*
	 *  0==>用户直接输入 tag 进行搜索
	 *  1==>带着 tag 进入，显示相关标签云
	 *  2==>自己泰果标结束搜索之后自动进入标签匹配
	 */
	int searchType;
	
	/** 只有 searchType == 2 的时候，tid 才有效 */
	String tid;
	/** 用于 Firest Loading 的 field */
	boolean isFirst = true;
	/** 点击的标签 flag 为 0 时为 true */
	boolean isMatchForCommon;
	//searchType == 1 时候使用
	String cdtm;
	String quid;
	boolean isMatchFromOther = false;
	TextView tv_info, tv_title;//title

	boolean isRefreshCloud = false ;
	boolean isRefreshCont = false ;
	boolean isSearchFromInput = false;//直接输入搜索的标志
	boolean hasChangeIntoSearchMode;
	
	/**
	 * Created during construction, so it is bound to the main thread; the TimerTask and the web
	 * callbacks post here so that view work runs on that thread, and every message is dropped once
	 * isLeave is set.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message m) {
			super.handleMessage(m);
			if (!isLeave) {
				switch (m.what) {
				case LOADING_CONT:
					setLoadingText();
					showDialog(3);
					break;
				case FINISH_LOADING:
					removeDialog(3);
					break;
				case FINISH_SEARCH:
					removeDialog(3);
					// A finished typed search marks the cloud as stale, so the next drawer open in
					// mode 0 rebuilds it from the stored related tags.
					if (isSearchFromInput) {
						isRefreshCloud = true;
						isSearchFromInput = false;
					}
					toggleSwitchCont(true);
					// Mode 0 starts with the drawer GONE while no groups exist, so it is shown
					// once a search completes.
					mdsd.setVisibility(View.VISIBLE);
					break;
				case FINISH_PULL:
					isRefreshCont = false ;
					removeDialog(3);
					break;
				case TIMER:
					// Auto-closes the cloud only on first load; loadSubTags clears isFirst, so a
					// user who is browsing the cloud is not interrupted.
					if (mdsd.isOpened() && isFirst) {
						mdsd.animateClose();//检查
						isFirst = false;//防止再次开合
					}
					break;
				}
			}
		};
	};

	private void setLoadingText() {
		// Mode 2 shows the matching text until a cloud click has switched it into search mode;
		// otherwise every "x" in the template is replaced by the current tag.
		if (searchType == 2 && !hasChangeIntoSearchMode) {
			loadingInfo = R.string.loading_to_match;
		} else {
			String temp = getString(R.string.loading_discovering);
			loadingInfo = temp.replace("x", clickedTag);
		}
	}

	/**
	 * Passing true makes the timer thread a daemon, so it does not keep the process alive.
	 */
	final Timer timer = new Timer(true);
	static final int DIALOG_TAG = 4099;// help For cloud tag or search tag
	static final int DIALOG_KNOWLEDGE = 4100;//help For intro of knowledge
	static final int TIMER = 4101;
	/**
	 * A TimerTask can be scheduled only once; setCloudView schedules it only while isFirst is
	 * still true, and isFirst is cleared before any later cloud render in mode 1.
	 */
	final TimerTask task = new TimerTask() {
		@Override
		public void run() {
			handler.sendEmptyMessage(TIMER);
		}
	};

	GestureDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_discover);
		detector = new GestureDetector(this, new MyGestureListener(this));
		// Extras must be read before setView, because setView, updatePageTitle and the adapter
		// setup branch on searchType, currentpage, isMatchFromOther and quid.
		pocessData(getIntent());
		setView();

		switch (searchType) {
		case 0:
			toggleSwitchCont(true);
			break;
		case 1:
			toggleSwitchCont(false);
			initTagCloud();
			break;
		case 2:
			tabAdapter.setCurrent(currentpage);
			toggleSwitchCont(true);
			requestMatch();
			break;
		}
	}

	/**
	 * Builds the first cloud level from the JSON array saved under key_related_tags; in mode 2
	 * that array is written by requestMatch. A parse error is only logged and pushes nothing.
	 */
	private void initTagCloud() {
		try {
			JSONArray jarr = new JSONArray(
					app.getSpString(R.string.key_related_tags));
			pocessCloudData(jarr);
			isRefreshCloud = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the extras are re-read here; the views, adapter and drawer keep their state until the
	 * next action uses the new values.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MLog.i(TAG, "onNewIntent");
		pocessData(intent);
	}

	private void pocessData(Intent intent) {
		Bundle b = intent.getExtras();
		// Expects the intent to carry extras; this value drives every later branch.
		searchType = b.getInt("type");
		switch (searchType) {
		case 0:
			// Shows the search tutorial image through dialog 4 only the first time, recording it
			// in preferences first.
			if (!app.getSpBoolean(R.string.key_read_help_discover_search)) {
				app.setSpBoolean(R.string.key_read_help_discover_search, true);
				bmid = R.drawable.tutorial_discover;
				showDialog(4);
			}
			break;
		case 1://cloud
			// Both flags start true so the first cloud render and the first drawer close each
			// trigger a refresh.
			isRefreshCloud = true;
			isRefreshCont = true;
			if (b.containsKey("cdtm")) {
				cdtm = b.getString("cdtm");
			}
			currentpage = b.getInt("flag");
			clickedTag = b.getString("word");
			isMatchForCommon = b.getBoolean("isMatchForCommon"); 
			if (b.containsKey("isMatchFromOther")) {
				isMatchFromOther = b.getBoolean("isMatchFromOther");
				quid = b.getString("quid");
			}
			break;
		case 2://tid
			tid = b.getString("tid");
			boolean isFromNewPelredor = b.getBoolean("isFromNewPelredor");
			currentpage = 0;
			if (isFromNewPelredor && !app.getSpBoolean(R.string.key_read_help_match)) {
				app.setSpBoolean(R.string.key_read_help_match, true);
				bmid = R.drawable.tutorial_match;
				showDialog(4);
			}
			break;
		}
	}

	/**
	 * check if a tag is valid，if invalid，give the user a toast!
	 * 输入的 tag 合法性检测
	 */
	private boolean isValidTag(EditText input) {
		// The input is trimmed, so whitespace-only text counts as empty.
		boolean flag = true;
		String inputTagStr = input.getText().toString().trim();
		if (inputTagStr.equals("")) {
			Utils.getInstance().makeToast(R.string.feedback_not_fill_in_tag);
			flag = false;
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setView() {
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.bar_title);
		tv_title.setText(getString(R.string.page_title_discover));
		cont_search = findViewById(R.id.boardCont);
		findViewById(R.id.bar_title_sub).setVisibility(View.GONE);
		updatePageTitle();
		
		//input
		inputTag = (EditText) findViewById(R.id.inputTag);
		btnSearch = (ImageView) findViewById(R.id.btn_discover);
		btnSearch.setOnClickListener(this);
		
		//switch
		switchCont = findViewById(R.id.switchcont);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		tabAdapter = new TabDiscoveryAdapter(this, getResources().getStringArray(R.array.search),handler);
		viewFlow.setAdapter(tabAdapter, currentpage);
		// With isMatchFromOther, the adapter is given quid and the indicator uses the searchOther
		// labels instead of the search labels.
		if (isMatchFromOther) {
			tabAdapter.setQuid(quid);
		}
		recIndic = (RectangleFlowIndicator) findViewById(R.id.recIndic);
		String[] recMenu = getResources().getStringArray(R.array.search);
		if (isMatchFromOther) {
			recMenu =  getResources().getStringArray(R.array.searchOther);
		}
		recIndic.setOnItemClickListener(this);
		recIndic.setView(recMenu, currentpage);
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View v, int position) {
				// A swipe sets currentpage from the position only in flip mode; a tap on the
				// indicator clears flip mode and has already set currentpage in switchIndicator.
				if (viewFlow.isFlipMode) {
					currentpage = position;
				}
				
				if (searchType != 2) {
					tabAdapter.doSearch(clickedTag, currentpage, searchType, true, cdtm);
				} else {
					//if it has been a 新建泰果, 检测切换的是否为“我的”后执行正常的搜索
					if (hasChangeIntoSearchMode) {
						// After a cloud click in mode 2, tab switches run as an ordinary search
						// with type 0 instead of the match type.
						tabAdapter.doSearch(clickedTag,currentpage, 0, true, cdtm);
					} else {
						tabAdapter.doSearch(clickedTag,currentpage, searchType, true, cdtm);
					}
				}
				tabAdapter.setCurrent(currentpage);
				if (recIndic != null) {
					recIndic.setIndicAni(currentpage);
				}
			}
		});
		
		mdsd = (MultiDirectionSlidingDrawer) findViewById(R.id.drawer);
		final TextView switchTxt = (TextView) findViewById(R.id.switchTxt);
		mdsd.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mdsd.setClickable(false);
				switchTxt.setText(app.getString(R.string.btn_rtags));
				switchCont.setBackgroundColor(Color.TRANSPARENT);
				toggleSwitchCont(true);
				// The search reruns only for a known tag that changed while the drawer was open,
				// or when the current tab is still unfilled, and only if isRefreshCont is set.
				if (clickedTag!=null && ((!clickedTag.equals(lastClickedTag)) || !tabAdapter.isTabFilled(currentpage))) {
					if (isRefreshCont) {
						switch (searchType) {
						case 0:
							inputTag.setText(clickedTag);
							app.setSpString(R.string.key_word_to_be_search, "");
							tabAdapter.resetSearchStatus();
							tabAdapter.doSearch(clickedTag, currentpage, searchType, true, cdtm);
							break;
						case 1:
							tabAdapter.resetSearchStatus();
							tabAdapter.doSearch(clickedTag, currentpage, searchType, isMatchForCommon, cdtm);
							break;
						case 2:
							tabAdapter.resetSearchStatus();
							// In mode 2 a single stacked group is the match cloud itself, so the
							// match is requested again; deeper levels search the clicked tag with
							// type 0.
							if (tarr.size()==1) {
								requestMatch();
							} else {
								tabAdapter.doSearch(clickedTag,currentpage, 0, isMatchForCommon, cdtm);
							}
							break;
						}
					}
				}
			}
		});
		mdsd.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mdsd.setClickable(true);

				switchTxt.setText(app.getString(R.string.btn_rtags_close));
				switchCont.setBackgroundColor(app.getResources().getColor(R.color.trans_02));
				toggleSwitchCont(false);
				// The tag is recorded here so the close listener can detect a change; in mode 0 a
				// stale cloud is rebuilt, which pushes one more group onto the stack.
				lastClickedTag = clickedTag;
				if (isRefreshCloud) {
					switch (searchType) {
					case 0:
						initTagCloud();
						break;
					}
				}
			}
		});
		
		// Initial drawer state: mode 0 keeps it closed, and hidden while there are no groups; mode
		// 1 opens it over the cloud; mode 2 keeps it closed while the match loads.
		switch (searchType) {
		case 0:
			mdsd.close();
			mdsd.setClickable(false);
			if (tarr.size() == 0) {
				mdsd.setVisibility(View.GONE);
			}
			break;
		case 1:
			mdsd.animateOpen();
			break;
		case 2:
			mdsd.close();
			mdsd.setClickable(false);
			break;
		}
		
		//cloud
		keywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsflow);
		keywordsFlow.setDuration(800l);
		keywordsFlow.setOnItemClickListener(this);
		btn_back = (Button)findViewById(R.id.btn_tag_back);
		btn_back.setText(getString(R.string.btn_last_level));
		btn_back.setOnClickListener(this);
		btn_cont = (Button)findViewById(R.id.btn_related_cont);
		btn_cont.setOnClickListener(this);
		subInfoCont = findViewById(R.id.cont_sub_info) ;
		subInfoCont.setVisibility(View.VISIBLE);
		rTitle = (TextView)findViewById(R.id.subTagMsg);
		findViewById(R.id.close).setVisibility(View.VISIBLE);
		findViewById(R.id.close).setOnClickListener(this);
		// onTouch returns false, so the view's own handling must take the down event for the later
		// move and up events to reach the gesture detector; making it long-clickable ensures that.
		findViewById(R.id.cont).setOnTouchListener(this);
		findViewById(R.id.cont).setLongClickable(true);
		
		findViewById(R.id.cont_main).setOnClickListener(this);
		
	}
	
	private void initTabForDrawer(TextView switchTxt) {
		switchTxt.setText(app.getString(R.string.btn_rtags_close));
		switchCont.setBackgroundColor(app.getResources().getColor(R.color.trans_02));
		toggleSwitchCont(false);
	} 
	
	/*
	 * update title of discover page
	 */
	private void updatePageTitle(){
		switch (searchType) {
		case 0:
			cont_search.setVisibility(View.VISIBLE);
			break;
		case 1:
			String str = getString(R.string.attach_of);
			String tempStr = clickedTag ;
			if (tempStr.length()>8) {
				tempStr = tempStr.substring(0, 8) + "...";
			}
			str = str.replace("x", tempStr);
			str = str + getString(R.string.page_title_discover);
			
			if(str.length()>12){
				tv_title.setTextSize(14);
			}
			tv_title.setText(str);
			cont_search.setVisibility(View.GONE);
			break;
		case 2:
			cont_search.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * The switcher is hidden by giving it zero size rather than by changing its visibility, and
	 * shown again with wrap-content width and full height.
	 */
	private void toggleSwitchCont(boolean isShow){
		RelativeLayout.LayoutParams lp;
		if (isShow) {
			lp  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			lp  = new RelativeLayout.LayoutParams(0, 0);
		}
		switchCont.setLayoutParams(lp);
	}
	
	/**
	 * An empty array only shows a toast and leaves the stack unchanged; otherwise the new group
	 * and its core tag are pushed together and the tab content is marked for refresh.
	 */
	private void pocessCloudData(JSONArray tags) throws JSONException {
		if (tags.length() == 0) {
			Utils.getInstance().makeToast(R.string.feedback_fail_to_find_related_tags);
		} else {
			tarr.add(jsonArr2StrForSub(tags));//合成一个 tagGroup 的标签群
			coreTag.add(clickedTag);//传递核心 Tag
			isRefreshCont = true ;//Important 这个是更新数据
			setCloudView();
		}
	}

	/**
	 * Renders only the top group of the stack; the back button appears only when more than one
	 * level exists.
	 */
	private void setCloudView() {
		updatePageTitle();
		int len = tarr.size();
		GroupKeys g = tarr.get(len - 1);
		int slen = g.items.size();
		String[] group = new String[slen];
		int[] flags = new int[slen];
		int num = 0 ;
		for (; num < slen; num++) {
			group[num] = g.items.get(num).word;
			flags[num] = g.items.get(num).flag;
			// The knowledge-graph intro is shown for the first word with flag 0, and the
			// preference is set right away so the loop does not show it again.
			if (!app.getSpBoolean(R.string.key_has_read_intro_of_knowledge_graph)
					&& g.items.get(num).flag == 0 ) {
				showDialog(DIALOG_KNOWLEDGE);
				app.setSpBoolean(R.string.key_has_read_intro_of_knowledge_graph, true);
			}
		}
		keywordsFlow.rubKeywords();
		feedKeywordsFlow(keywordsFlow, group, flags);
		keywordsFlow.go2Show(1);
		
		if (tarr.size()>1) {
			btn_back.setVisibility(View.VISIBLE);
		} else {
			btn_back.setVisibility(View.GONE);
		}
		
		//adjust title text size
		adjustTitleSize();
		
		// In mode 1 the drawer closes itself 3000 ms after the first render, through the TIMER
		// message.
		if (searchType == 1 && isFirst) {
			timer.schedule(task, 3000);
		}
	}
	
	/**
	 * The related-tag title uses the tag cut to 6 characters plus "..."; results longer than 10
	 * characters get size 12, the rest 14.
	 */
	private void adjustTitleSize(){
		
		if (clickedTag != null) {
			//update title
			String str = getString(R.string.page_title_related_tag);
			String tempStr = clickedTag;
			if (tempStr.length()>6) {
				tempStr = tempStr.substring(0, 6) + "...";
			}
			str = str.replace("x", tempStr);
			if(str.length()>10){
				rTitle.setTextSize(12);
			} else {
				rTitle.setTextSize(14);
			}
			rTitle.setText(str);
		}
	}

	/** feeds at most 10 keywords into the flow */
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr, int[] flags) {
		// flags must be at least as long as arr; words beyond the tenth stay in tarr and still
		// count toward getLastLevelTags.
		int len = arr.length;
		if (len>10) {
			len = 10;
		}
		for (int i = 0; i < len; i++) {
			keywordsFlow.feedKeyword(arr[i], flags[i]);
		}
	}

	/**
	 * Each object needs "word" and "flag"; a missing key throws before the group is returned, so
	 * the caller pushes nothing for that response.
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

	private void loadSubTags() {
		// Clearing isFirst here stops the timed auto-close from firing after the user has started
		// browsing.
		isFirst = false;//禁用第一次智能载入
		
		// Two endpoints: pub_next sends quid, and my_next sends the stored uid and cdtm when
		// present; both send the word and the tag history, and dialog 0 is removed on success or
		// failure.
		if (isMatchFromOther) {
			RequestParams p = new RequestParams();
			p.put("quid", quid);
			p.put("word", clickedTag);
			p.put("list", getLastLevelTags());// last level tags history
			showDialog(0);
			Web.executeGet(Web.getBaseCloudUrl() + "cloud/pub_next", p, new Web.CallBack() {
				@Override
				public void setData(JSONObject json,AsyncHttpClient ahc) {
					try {
						JSONArray tags = json.getJSONArray("tags");
						pocessCloudData(tags);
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
		} else {
			RequestParams p = new RequestParams();
			p.put("word", clickedTag);
			p.put("uid", app.getSpString(R.string.key_user_uid));
			p.put("list", getLastLevelTags());// last level tags history
			if (cdtm != null) {
				p.put("cdtm", cdtm);
			}
			showDialog(0);
			Web.executeGet(Web.getBaseCloudUrl() + "cloud/my_next", p,
					new Web.CallBack() {
						@Override
						public void setData(JSONObject json, AsyncHttpClient ahc) {
							try {
								JSONArray tags = json.getJSONArray("tags");
								pocessCloudData(tags);
								if(searchType == 2){
									// Once a cloud tag is picked in mode 2, later searches switch
									// from matching to ordinary search.
									hasChangeIntoSearchMode = true;
								}
								tabAdapter.resetSearchStatus();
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
	}

	/**
	 * Joins every word of every group, oldest level first, with commas, then keeps only the last
	 * 30. For example, three groups of 12 words give 36 entries, and entries 6 to 35 are kept.
	 */
	private String getLastLevelTags() {
		String s = "";
		int size = tarr.size();
		if (size < 1) {
			return s;
		} else {
			for (int k = 0; k < size; k++) {
				GroupKeys g = tarr.get(k);
				int slen = g.items.size();
				for (int num = 0; num < slen; num++) {
					if (s.equals("")) {
						s = g.items.get(num).word;
					} else {
						s += "," + g.items.get(num).word;
					}
				}
			}

			int maxLen = 30;

			// keep only the last maxLen tags
			String[] temp = s.split(",");
			int tempLen = temp.length;
			if (tempLen> maxLen) {
				String tempStr = "";
				for (int j = tempLen - maxLen; j < tempLen; j++) {
					if (tempStr.equals("")) {
						tempStr = temp[j];
					} else {
						tempStr += "," +temp[j];
					}
				}
				s = tempStr;
			}
			MLog.v(TAG, "tarr size="+ size +" last level tags=" + s);
			return s;
		}
	}

	/**
	 * One cloud level: the words and flags returned by a single lookup.
	 */
	private static class GroupKeys {
		public Vector<KeywordsFlow.Keys> items;
	}

	private void switchIndicator(View v) {
		// The indicator item's tag holds its tab index; flip mode is cleared so onSwitched does
		// not overwrite currentpage with the snap position.
		currentpage = (Integer) v.getTag();
		recIndic.setIndicAni(currentpage);
		viewFlow.isFlipMode = false;
		viewFlow.snapToScreen(currentpage);
	}

	private void switchDrawer(){
		mdsd.animateToggle();
	}

	/**
	 * Posts the loading message, then asks the match endpoint for tid; on success the adapter gets
	 * the whole response, the "cloud" array is saved and becomes the first cloud level, and
	 * FINISH_LOADING is posted on both success and failure.
	 */
	private void requestMatch() {
		tabAdapter.setType(searchType);
		tabAdapter.setTid(tid);
		handler.sendEmptyMessage(LOADING_CONT);
		RequestParams p = new RequestParams();
		p.put("tid", tid);
		p.put("flag", "2");
		p.put("func", "2");
		Web.executeGet(Web.getBaseCloudUrl() + "match", p,
				new Web.CallBack() {
					@Override
					public void setData(JSONObject json, AsyncHttpClient ahc) {
						tabAdapter.initMatchData(json);
						try {
							JSONArray tags = json.getJSONArray("cloud");
							app.setSpString(R.string.key_related_tags, tags.toString());
							initTagCloud();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(FINISH_LOADING);
					}

					@Override
					public void onFail(String error) {
						handler.sendEmptyMessage(FINISH_LOADING);
					}
				});

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		final int id = v.getId();
		switch (id) {
		case R.id.btn_discover:
			if (isValidTag(inputTag)) {
				clickedTag = inputTag.getText().toString().trim();
				tabAdapter.resetSearchStatus();
				tabAdapter.doSearch(clickedTag,currentpage,searchType, true, cdtm);
				// Set after starting the search so that FINISH_SEARCH marks the cloud for
				// rebuilding.
				isSearchFromInput = true;
			}
			break;
		case R.id.btn_tag_back:
			// Popping needs at least two levels, so the root cloud is never removed; the previous
			// core tag becomes current again.
			if (tarr.size() >= 2) {
				tarr.remove(tarr.size()-1);
				coreTag.remove(coreTag.size()-1);
				clickedTag = coreTag.get(coreTag.size()-1);
				isRefreshCont = true;
				setCloudView();
			}
			break;
		case R.id.btn_related_cont: 
			mdsd.animateClose();
			break;
		case R.id.close:
			mdsd.animateClose();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_right1:
			switchDrawer();
			break;
		default:
			// MTextView is checked first: those views are cloud words that load a deeper level,
			// while any other TextView is treated as an indicator item.
			if (v instanceof MTextView) {// dynamic views
				operDialog(v);
			}else if (v instanceof TextView) {// switch item
				switchIndicator(v);
			}else if(v.getId() == R.id.cont_main){
				mdsd.animateClose();
			}
			break;
		}
	}
	
	private void operDialog(View v) {
		clickedTag = ((TextView) v).getText().toString();
		// getMid gives the word's flag, and flag 0 marks the later search as common; an empty word
		// loads nothing.
		int flag = ((MTextView)v).getMid();
		isMatchForCommon = (flag == 0 ? true : false);
		if (!clickedTag.equals("")) {
			loadSubTags();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning false lets the view keep handling the event after the detector has seen it.
		return false;
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		private Context ctx;

		public MyGestureListener(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A rightward fling of more than 120 px closes an open drawer, for example starting at
			// x 100 and ending at x 250 gives -150.
			if (e1.getX() - e2.getX() < -120) {
				if (mdsd.isOpened()) {
					mdsd.animateClose();
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}

}

/*
 * Shows the user's tag cloud for up to four monthly periods. It draws first from a JSON string
 * cached in preferences, then refreshes from the cloud server and redraws only when the response
 * differs. myTopTags holds one top-level group per month; tarr is a stack whose last group is what
 * setMyCloudView draws, and coreTag supplies the tag named for deeper levels. Clicking a tag
 * fetches the next level, stores it under the related-tags preference and opens DiscoverActivity
 * in match mode. The activity also polls the message endpoint on every time-tick broadcast and
 * rebroadcasts the counts, refreshes the follow list and location, and confirms before quitting or
 * switching users.
 */
package com.pelredor.neo.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.dialog.ConfirmDialog;
import com.pelredor.neo.dialog.LoadingDialog;
import com.pelredor.neo.dialog.MessageDialog;
import com.pelredor.neo.utils.AutoUpdate;
import com.pelredor.neo.utils.FileOperate;
import com.pelredor.neo.utils.Geo;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.KeywordsFlow;
import com.pelredor.neo.view.MTextView;
import com.pelredor.neo.view.TimeNode;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** <DL><DD><b>方面：</b> 云图页面 
    <br>
    <DD><b>用途：</b>
    全部显示云图。
    <br>
    </DL>*/
public class TagsActivity extends BaseActivity implements View.OnLongClickListener {
	private static final String TAG = "TagsActivity";
	/**
	 * Menu item ids given to menu.add and matched in onOptionsItemSelected.
	 */
	private static final int MENU_SETTINGS = 0;
	private static final int MENU_SEARCH = 1;
	private static final int MENU_LOGOUT = 2;
	/**
	 * Dialog ids built in onCreateDialog; the other ids used here (0, 3, 4) fall through to the
	 * superclass.
	 */
	private static final int DIALOG_KNOWLEDGE = 4097;
	private static final int DIALOG_QUIT = 4098;
	public static final int DIALOG_CONFIRM = 4099;
	private static final int DIALOG_CLEAR = 4100;
	/**
	 * Message resource for the DIALOG_CONFIRM dialog. It starts as the change-user text;
	 * onKeyDown switches it to the quit text.
	 */
	private int strId = R.string.dialog_info_change_user;
	/**
	 * isCurrentMonth picks the empty-cloud message, isSubTagsMy is true while tarr holds more than
	 * one level, and isFirst limits the immediate message check to one run.
	 */
	boolean isCurrentMonth=true,isSubTagsMy=false, isFirst = true;
	/**
	 * Four month nodes; index 0 is the current month and is highlighted at start.
	 */
	TimeNode[] timeMonNodes = new TimeNode[4];// 月份时间点
	int[] nodeMonNames = new int[] { R.id.node0, R.id.node1, R.id.node2,
			R.id.node3 };
	TextView[] cloudTagsMy = new TextView[10];// 我的云图tags
	/**
	 * Indexed like the server's tags array, so cdtms[i] is the update date of myTopTags[i].
	 */
	String[] cdtms = new String[4];// 云图更新日期
	GroupKeys[] myTopTags = new GroupKeys[4];// 我的云图顶层数据
	// 云图分级子数据
	Vector<GroupKeys> tarr = new Vector<GroupKeys>();
	Vector<String> coreTag = new Vector<String>();
	/**
	 * cdtm is copied from cdtms in alterTimeBtn and sent with both the sub-cloud request and the
	 * match page.
	 */
	String clickedTag, currentMonthName,cdtm;// 分别为被点tag，当前页月份，云图更新日期
	/**
	 * True when the clicked tag's mid value is 0; loadMatch then sends flag 2 instead of 1.
	 */
	boolean isMatchForCommon;// 是否为普通匹配
	private KeywordsFlow keywordsFlow;
	TextView noMyTags,subTagMsg;
	View subInfoCont;
	/**
	 * Controls whether loadMyTopTags shows and removes loading dialog 3. It is false for the
	 * refresh right after the cached cloud is drawn, and true after any successful response.
	 */
	boolean isShowDialog;
	/**
	 * Created once and registered for ACTION_TIME_TICK, which the system sends every minute.
	 */
	BroadcastReceiver clickReceiver;
	/** 确认切换用户后的响应 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 清除相关的application和preference中的数据
			Utils.getInstance().clearUserData();
			dismissDialog(DIALOG_QUIT);
			startActivity(new Intent(TagsActivity.this, StartActivity.class));
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_tags);
		setConfirmWin();
		setView();
		/**load local cloud first.
		 * Meanwhile, update views from server*/
		String jstr = app.getSpString(R.string.key_my_tagcloud);
		if(!jstr.equals("")){
			JSONObject json;
			try {
				json = new JSONObject(jstr);
				loadTopLocal(json);
				isShowDialog = false;
				loadMyTopTags();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(!app.getSpBoolean(R.string.key_has_new_cloud_my)){// else onResume loads it
			isShowDialog = true;
			loadMyTopTags();
		}
		setGeoInfo();
		AutoUpdate.checkNewVer(false, this);
		updateFollowListForAtList();// 更新关注人列表，使得@时不用作无谓的连接。
		startMsgCheck();//开启消息检查
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Another screen sets this flag when the cloud changed. alterTimeBtn(0) redraws the
		// current month from memory right away; the fetch redraws again if the response differs.
		// The flag is then cleared.
		if(app.getSpBoolean(R.string.key_has_new_cloud_my)){
			loadMyTopTags();
			alterTimeBtn(0);
			app.setSpBoolean(R.string.key_has_new_cloud_my, false);
		}
	}
	
	/**若提示语未显示过，则显示*/
	private void setTutorial() {
		// Shows tutorial one once. Tutorial two comes on a later call and only when the current
		// month has tags. changeBm updates an already built dialog 4, because showDialog reuses
		// it.
		if(!app.getSpBoolean(R.string.key_read_help_tag0)){
			app.setSpBoolean(R.string.key_read_help_tag0, true);
			bmid = R.drawable.tutorial_cloud_01;
			if(introDialog != null){
				introDialog.changeBm(bmid);
			}
			showDialog(4);
		}else if(!app.getSpBoolean(R.string.key_read_help_tag1)){
			if(myTopTags[0].items.size()>0){
				app.setSpBoolean(R.string.key_read_help_tag1, true);
				bmid = R.drawable.tutorial_cloud_02;
				if(introDialog != null){
					introDialog.changeBm(bmid);
				}
				showDialog(4);
			}
		}
	}

	/**cb after check msg service
	 * 开启定时循检查服务
	 * */
	public void startMsgCheck() {
		MLog.i(TAG, "tags actvity isFirst="+isFirst);
		// The first call checks immediately; after that the receiver checks once per time tick.
		if(isFirst){
			checkNewMsg();
			isFirst = false;
		}
		// The receiver object is reused, and registration happens on every call.
		if ( clickReceiver == null ){  
            clickReceiver = new BroadcastReceiver(){  
                @Override  
                public void onReceive(Context context, Intent intent) {  
                	checkNewMsg();
                }  
            };  
        }  
        registerReceiver(clickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}
	
	/**check if there is new message*/
	public void checkNewMsg() {
		RequestParams p = new RequestParams();
		p.put("nouse", "");
		// A successful response goes to analysisMsg; failures are ignored until the next tick.
		Web.executeGet(Web.getBaseUrl()+"message/check", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				try {
					analysisMsg(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String arg1) {
			}
		});
	}
	
	/**分析返回的消息
	 * @throws JSONException 
	 * */
	private void analysisMsg(JSONObject json) throws JSONException {
		// All five counts are read before any broadcast, so one missing key throws and sends
		// nothing. Example: at=1, fwd=2, cms=0 sends one commonMsg broadcast with count 3; fans
		// and sms each get their own action.
		int at = json.getInt("at");
		int fws = json.getInt("fwd");
		int cms = json.getInt("cms");
		int fans = json.getInt("fans");
		int sms = json.getInt("sms");
		if(fans>0){
			Intent intentAt = new Intent();
			intentAt.putExtra("count", fans);
			intentAt.setAction("com.pelredor.neo.receiver.fansMsg");
			sendBroadcast(intentAt);
		}
		if(fws+cms+at>0){
			Intent intent = new Intent();
			intent.putExtra("count", fws+cms+at);
			intent.setAction("com.pelredor.neo.receiver.commonMsg");
			sendBroadcast(intent);
		}
		if(sms>0){
			Intent intentPrt = new Intent();
			intentPrt.putExtra("count", sms);
			intentPrt.setAction("com.pelredor.neo.receiver.prtMsg");
			sendBroadcast(intentPrt);
		}
	}
	
	/**更新关注列表，以用于@ * */
	private void updateFollowListForAtList() {
		RequestParams p = new RequestParams();
		p.put("quid", app.getSpString(R.string.key_user_uid));
		Web.executeGet(Web.getBaseUrl()+"relation/all_focus", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				// Stores the whole response as text; a failure keeps the previous list.
				app.setSpString(R.string.key_user_all_my_follow, json.toString());
			}

			@Override
			public void onFail(String arg1) {
			}
		});
	}

	private void setView() {
		// 底部按钮监听
		findViewById(R.id.btnPost).setOnClickListener(this);
		findViewById(R.id.btnDiscover).setOnClickListener(this);
		findViewById(R.id.btnGate).setOnClickListener(this);
		findViewById(R.id.btnMine).setOnClickListener(this);
		// 顶部我的事件云图tag
		noMyTags = (TextView) findViewById(R.id.notagcloud);
		subTagMsg = (TextView) findViewById(R.id.subTagMsg);
		subInfoCont = (View)findViewById(R.id.cont_sub_info);
		findViewById(R.id.btn_tag_back).setOnClickListener(this);
		findViewById(R.id.btnLogo).setOnLongClickListener(this);
		noMyTags.setOnClickListener(this);
		// Every node gets its month index, and only node 0 is highlighted, matching
		// isCurrentMonth's initial true.
		int len = timeMonNodes.length;
		for (int i = 0; i < len; i++) {
			timeMonNodes[i] = (TimeNode) findViewById(nodeMonNames[i]);
			timeMonNodes[i].init(TimeNode.MONTH);
			timeMonNodes[i].setTvCont(i);
			timeMonNodes[i].setTvColor(i==0?true:false);
			timeMonNodes[i].setOnClickListener(this);// 时点监听
		}
		currentMonthName = timeMonNodes[0].getCnName();
		/*** 初次使用生成tag云图 */
		keywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsflow);
		keywordsFlow.setDuration(800L);
		// This activity is the item listener. Tag views reaching onClick go to its default branch.
		keywordsFlow.setOnItemClickListener(this);// tags响应
	}
	
	
	/** 加载云图匹配的社区数据 */
	private void loadMatch() {
		// type 1 opens DiscoverActivity in match mode (the Discover button sends type 0). flag is
		// 2 for a common match and 1 otherwise.
		Intent intent = new Intent(this,DiscoverActivity.class);
		Bundle b = new Bundle();
		b.putInt("type", 1);
		b.putString("cdtm", cdtm);
		b.putString("word", searchword());
		MLog.v(TAG, "clickedTag="+clickedTag);
		b.putInt("flag", isMatchForCommon?2:1);
		b.putBoolean("isMatchForCommon", isMatchForCommon);
		intent.putExtras(b);
		startActivity(intent);
	}
	
	/** 获得用于search的关键词
    <br>
    @return String 关键词
 	*/
	private String searchword() {
		// At the top level (size 0 or 1) only the clicked tag is sent. Deeper, the last core tag
		// is appended: clicking "a" under core "b" gives "a,b".
		boolean isTop = tarr.size()<2;
		return isTop?clickedTag:clickedTag+","+coreTag.get(coreTag.size()-1);
	}
	
	/**
	 * One cloud level: words with their flag values, in display order.
	 */
	private static class GroupKeys{
		public Vector<KeywordsFlow.Keys> items;
	}
	
	/** 加载我的或推荐顶层云图 */
	private void loadMyTopTags() {
		RequestParams p = new RequestParams();
		p.put("uid", app.getSpString(R.string.key_user_uid));
		// loadingInfo is set before showDialog(3) so the loading dialog shows the cloud-update
		// text.
		loadingInfo = R.string.loading_update_tagcloud;
		if (isShowDialog)
			showDialog(3);
		Web.executeGet(Web.getBaseCloudUrl()+"cloud/my", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				if (isShowDialog)
					removeDialog(3);
				// From now on, refreshes show the loading dialog. setTutorial runs after every
				// successful response.
				isShowDialog = true;
				setTutorial();
				// Comparing the raw text skips redrawing and re-animating an unchanged cloud.
				if(!app.getSpString(R.string.key_my_tagcloud).equals(json.toString())){
					app.setSpString(R.string.key_my_tagcloud,json.toString());
					loadTopLocal(json);
				}
			}

			@Override
			public void onFail(String arg1) {
				if (isShowDialog)
					removeDialog(3);
			}
		});
	}
	
	/**加载本地数据
     <br><DD><b>参数：</b>JSONObject 云图数据*/
	private void loadTopLocal(JSONObject json){
		MLog.v(TAG, "load from local! json="+json.toString());
		try {
			// At most four groups are read. With fewer, the remaining myTopTags and cdtms slots
			// keep their earlier values, or null.
			JSONArray tags = json.getJSONArray("tags");
			int len = tags.length();
			len = len>4?4:len;
			for (int i = 0; i < len; i++) {
				JSONArray jarr = tags.getJSONObject(i).getJSONArray("list");
				myTopTags[i] = jsonArray2VecTop(jarr);
				cdtms[i] = tags.getJSONObject(i).getString("time");
			}
			// Resets the stack to month 0's top level and drops any sub-levels, whichever month
			// node is highlighted.
			this.tarr = new Vector<GroupKeys>();
			tarr.add(myTopTags[0]);
			setMyCloudView();
			app.setSpBoolean(R.string.key_has_new_cloud_my, false);
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse error removes loading dialog 3 here, since no redraw follows.
			removeDialog(3);
		}
	}
	
	/**顶层数组转换
	 * @throws JSONException 
	 * */
	private GroupKeys jsonArray2VecTop(JSONArray jarr) throws JSONException{
		// Top-level arrays hold plain strings, so every word gets flag 1.
		GroupKeys g = new GroupKeys();
		g.items = new Vector<KeywordsFlow.Keys>();
		int k = jarr.length();
		for (int l = 0; l < k; l++) {
			KeywordsFlow.Keys keys = new KeywordsFlow.Keys();
			keys.word = jarr.getString(l);
			keys.flag = 1;//新返回的json都没有flag，默认设置为1
			g.items.add(keys);
		}
		return g;
	}
	
	/**子级数据转换
	 * @throws JSONException 
	 * */
	private GroupKeys jsonArr2StrForSub(JSONArray jarr) throws JSONException{
		// Sub-level arrays hold objects with word and flag; a missing key throws JSONException.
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

	/** 设置我的事件云图 */
	private void setMyCloudView() {
		// Draws only the top of the stack; an empty stack leaves the views as they are.
		int size = tarr.size();
		if(size==0){
			return;
		}
		isSubTagsMy = size>1;
		GroupKeys g = tarr.get(size-1);
		// An empty group hides the cloud and the sub-level bar and shows a hint that depends on
		// isCurrentMonth.
		if(g.items.size()==0){
			noMyTags.setVisibility(View.VISIBLE);
			keywordsFlow.setVisibility(View.GONE);
			subInfoCont.setVisibility(View.GONE);
			TextView tv_notags = (TextView) findViewById(R.id.notagcloud);
			if(isCurrentMonth)
			tv_notags.setText(getString(R.string.info_no_tagcloud_yet_me_current));
			else
			tv_notags.setText(getString(R.string.info_no_tagcloud_yet_me));
		}else{
			noMyTags.setVisibility(View.GONE);
			keywordsFlow.setVisibility(View.VISIBLE);
			int slen = g.items.size();
			String[] group = new String[slen];
			int [] flags = new int[slen];
			for(int num=0; num<slen; num++){
				group[num] = g.items.get(num).word;
				flags[num] = g.items.get(num).flag;
				/**初次使用显示图标*/
				if(!app.getSpBoolean(R.string.key_has_read_intro_of_knowledge_graph)
						&& g.items.get(num).flag==0){
					showDialog(DIALOG_KNOWLEDGE);
					app.setSpBoolean(R.string.key_has_read_intro_of_knowledge_graph, true);
				}
			}
			// Old words are cleared before feeding; feedKeywordsFlow shows at most ten.
			keywordsFlow.rubKeywords();
			feedKeywordsFlow(keywordsFlow, group,flags);
			keywordsFlow.go2Show(1);
			if(isSubTagsMy){
				subInfoCont.setVisibility(View.VISIBLE);
				String s = getString(R.string.info_sub_tagcloud_explain);
				// The explanation string's ‡ placeholder becomes the quoted last core tag.
				s = s.replace("‡", "\""+coreTag.get(coreTag.size()-1)+"\"");
				subTagMsg.setText(s);
			}else{
				subInfoCont.setVisibility(View.GONE);
			}
		}
	}
	
	/**根据子级云图的数据结构，获得子级云图入口，该入口由整个子级云图数据的所有tag组成，
	 * 当tag过多时，只取最后30个。
	 * @return String 以逗号分隔的tag
	 * */
	private String getLastLevelTags(){
		// Joins every word of every stacked level, in order, into one comma list, then keeps only
		// the last 30. Example: levels of 10, 10 and 15 words give 35; the first 5 are dropped. An
		// empty stack returns "".
		String s = "";
		int size = tarr.size();
		if(size<1){
			return s;
		}
		for(int k=0; k<size; k++){
			GroupKeys g = tarr.get(k);
			int slen = g.items.size();
			for(int num=0; num<slen; num++){
				if(s.equals("")){
					s = g.items.get(num).word;
				}else{
					s += ","+g.items.get(num).word;
				}
			}
		}
		int maxLen = 30;
		// Splitting on commas recounts the joined words, so a word containing a comma counts as
		// several.
		String[] temp = s.split(",");
		int tempLen = temp.length;
		if(tempLen>maxLen){
			String tempStr="";
			for(int j=tempLen-maxLen; j<tempLen;j++){
				if(tempStr.equals("")){
					tempStr = temp[j];
				}else{
					tempStr += ","+temp[j];
				}
			}
			s=tempStr;
		}
		MLog.v(TAG, "tarr size="+size+" last level tags="+s);
		return s;
	}
	
	/**获取子级云图数据
    <br>
    <b>说明：</b> 由服务器获取子级云图数据，保存后打开匹配页面。
 	*/
	private void loadSubTags() {
		RequestParams p = new RequestParams();
		p.put("word", clickedTag);
		p.put("uid", app.getSpString(R.string.key_user_uid));
		p.put("list", getLastLevelTags());// 获得子级云图数据的所有tag
		p.put("cdtm", cdtm);
		// Dialog 0 comes from the superclass and is removed on success and failure alike.
		showDialog(0);
		Web.executeGet(Web.getBaseCloudUrl()+"cloud/my_next", p, new Web.CallBack() {
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				try {
					// The stack is not changed here; the next level is only saved as text and
					// handed to the match page. A JSON error skips the navigation.
					JSONArray tags = json.getJSONArray("tags");
					app.setSpString(R.string.key_related_tags,tags.toString());
					MLog.v(TAG, "subtags="+tags);
					loadMatch();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				removeDialog(0);
			}

			@Override
			public void onFail(String arg1) {
				removeDialog(0);
			}
		});
	}
	
	/**在转换月份时，重置该页的一些相关参数 */
	private void alterTimeBtn(int id) {
		// Switching months always returns to that month's top level.
		isSubTagsMy = false;
		isCurrentMonth = (id==0);
		for (int i = 0, len = timeMonNodes.length; i < len; i++) {
			timeMonNodes[i].setTvColor(i==id);
		}
		currentMonthName = timeMonNodes[id].getCnName();// 切换到当前月份切换时点
		// The cloud is redrawn only when this month's group has loaded; otherwise only the
		// highlight and cdtm change.
		if(myTopTags[id]!=null){
			this.tarr = new Vector<GroupKeys>();
			tarr.add(myTopTags[id]);
			setMyCloudView();
		}
		// Null if the server sent fewer than id+1 groups.
		cdtm = cdtms[id];
	}

	@Override
	public void onClick(View v) {
		// BaseActivity handles the click first for every view.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_tag_back:
			// Back pops one sub-level. At the top level it does nothing further.
			if (tarr.size() >= 2) {
				tarr.remove(tarr.size() - 1);
				coreTag.remove(coreTag.size() - 1);
				setMyCloudView();
				return;
			}
			break;
		case R.id.btnMine:
			startActivity(new Intent(this, UserActivity.class));
			break;
		case R.id.btnPost:
			startActivity(new Intent(this, AttachActivity.class));
			break;
		case R.id.btnGate:
			startActivity(new Intent(this, GatesActivity.class));
			break;
		case R.id.btnDiscover:
			Bundle b = new Bundle();
			b.putInt("type", 0);
			Intent intent = new Intent(this, DiscoverActivity.class);
			intent.putExtras(b);
			startActivity(intent);
			break;
		case R.id.node0:
			alterTimeBtn(0);
			break;
		case R.id.node1:
			alterTimeBtn(1);
			break;
		case R.id.node2:
			alterTimeBtn(2);
			break;
		case R.id.node3:
			alterTimeBtn(3);
			break;
		case  R.id.notagcloud:
			startActivity(new Intent(this, AttachActivity.class));
			return;
		default:
			// Ids not listed are taken to be cloud tags: operDialog casts v to MTextView.
			operDialog(v);
			return;
		}
	}
	
	/** 云图tag被点击后的响应
    <br>
    <DD><b>说明: </b> 记录被点tag及其类型，并加载子级云图数据。
    <br>
 	*/
	private void operDialog(View v){
		clickedTag = ((MTextView) v).getText().toString();
		// The view's mid value is the tag's flag; 0 means a common match.
		int flag = ((MTextView) v).getMid();
		isMatchForCommon = (flag==0);
		// Clicks on empty text are ignored.
		if (!clickedTag.equals("")) {
			loadSubTags();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_QUIT:
			// DIALOG_QUIT always shows the change-user text; DIALOG_CONFIRM reads strId when it is
			// built. DIALOG_CONFIRM is removed after
			// OK, so the next showDialog rebuilds it with the current strId and oklistener.
			dialog = new ConfirmDialog(TagsActivity.this, R.string.dialog_info_change_user, listener);
			break;
		case DIALOG_CONFIRM:
			dialog = new ConfirmDialog(TagsActivity.this, strId, oklistener);
			break;
		case DIALOG_CLEAR:
			dialog = new LoadingDialog(TagsActivity.this, Integer.valueOf(R.string.loading_clearing_img_cache));
			break;
		case DIALOG_KNOWLEDGE:
			dialog = new MessageDialog(this, R.string.info_intro_knowledge_graph);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/* ============ 以下的代码是为云图做的 ================= */
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow,
			String[] arr, int[] flags) {
		// 无论提供的数据有几个，最多取前十个
		int len = arr.length;
		// At most the first ten words are fed; flags must be at least as long as the words taken.
		len = len > 10 ? 10 : len;
		for (int i = 0; i < len; i++) {
			keywordsFlow.feedKeyword(arr[i], flags[i]);
		}
	}
	
	private void setGeoInfo(){
		// This local app hides the inherited field; the callback stores the latLng text whenever
		// Geo reports a position.
		final AppContext app = (AppContext)getApplicationContext();
		Geo geo = Geo.getInstance();
		MLog.v(TAG, "try to get ur local geo position");
		geo.update(new Geo.CallBack() {
			@Override
			public void setData(String latLng) {
				app.setSpString(R.string.key_user_latlng, latLng);
				MLog.v(TAG, "latlng="+app.getSpString(R.string.key_user_latlng));
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.add(Menu.NONE,MENU_SETTINGS, 0, R.string.menu_settings);
		item.setIcon(R.drawable.icon_mainmenu_settings);

		item = menu.add(Menu.NONE, MENU_SEARCH, 1, R.string.menu_search_user);
		item.setIcon(R.drawable.icon_mainmenu_search);

		item = menu.add(Menu.NONE, MENU_LOGOUT, 2, R.string.menu_sign_different);
		item.setIcon(R.drawable.icon_mainmenu_logout);
		// Items use fixed orders 0–2: settings, user search, then sign in as another user.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case MENU_SEARCH:
			startActivity(new Intent(this, SearchActivity.class));
			break;
		case MENU_LOGOUT:
			showDialog(DIALOG_QUIT);
			break;
		default:
			break;
		}
		// Every selection still goes on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 捕捉返回键，提示用户是否确认跳转
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does not leave at once. It switches the dialog text to quit and installs a
			// fresh OK handler, then asks for confirmation.
			strId = R.string.dialog_info_quit;
			oklistener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DIALOG_CONFIRM);
					// 本应用程序要退出，向系统发出广播消息，结束所有相关的Activity
					Intent intent = new Intent("tagu.intent.QUIT");
					sendBroadcast(intent);
					
					if(app.getSpBoolean(R.string.key_user_clear_img_when_quit)){
						new AsyncClear().execute(new Integer[]{0});
					}else{
						finish();
					}
				}
			};
			showDialog(DIALOG_CONFIRM);
		}
		// False is returned for every key, the back key included.
		return false;
	}
	
	/**
	 * Shows the clearing dialog, clears the image cache off the UI thread, then toasts and
	 * finishes. Cancelling only removes the dialog. The Integer argument is not read.
	 */
	private class AsyncClear extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_CLEAR);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			removeDialog(DIALOG_CLEAR);
			Utils.getInstance().makeToast(R.string.feedback_clear_img_success);
			finish();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			removeDialog(DIALOG_CLEAR);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			FileOperate.clearImgCache();
			return 0;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the tick receiver registered in startMsgCheck.
		unregisterReceiver(clickReceiver);  //取消广播注册  
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogo:
			// Long-pressing the logo lets super users reset the tutorial switches, so setTutorial
			// shows its hints again.
			if(Utils.getInstance().isSuperUser()){
				Utils.getInstance().resetTutorialSwitch();
				Utils.getInstance().makeToast(R.string.feedback_reset_tutorial_switch);
			}
			break;
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}
}

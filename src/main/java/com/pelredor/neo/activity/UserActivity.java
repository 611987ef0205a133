/*
 * Shows the signed-in user's profile (avatar, nickname, email and favourite, fan and follow
 * counts) from stored preference values, above a list of the user's own tags cached in the local
 * "my_taglist" table. Tag data flows one way: loadTagData asks the server through
 * Tag.requestTagList, saveDataToDB writes the reply into the table, and setViewFromDB starts
 * AsyncDB, which re-queries the whole table into listCursor and binds it through setDB2TagList.
 * Shared fields carry state between these steps: tagLastId for paging, tagListPos for the scroll
 * position, and longClickedTid, which the long click sets before the context-menu delete reads it.
 * onResume reads "has new" preference flags, clears each one and refreshes only the matching
 * widget. An avatar change goes from Photo.selectAvatar to onActivityResult, which decodes the
 * picked file into tempPic for uploadImg.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.TagCursorAdapter;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Photo;
import com.pelredor.neo.utils.Tag;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;
import com.pelredor.neo.view.MyListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends BaseEndActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MyListView.OnRefreshListener,
		AdapterView.OnItemLongClickListener {

	// Constants
	private final static int MENU_SHARE = Menu.FIRST;
	/**
	 * Context menu item ids count up from Menu.FIRST; only MENU_DEL is ever added to the menu.
	 */
	private final static int MENU_FORWARD = Menu.FIRST + 1;
	private final static int MENU_DEL = Menu.FIRST + 2;

	public static final String TAG = "UserActivity";
	/**
	 * Codes passed to updateTotal to pick which counter text to refresh.
	 */
	private static final int T_FAV = 0;
	private static final int T_FANS = 1;
	private static final int T_FOLLOWS = 2;
	/**
	 * Request code that links the picker started by Photo.selectAvatar to its result in
	 * onActivityResult.
	 */
	final int GET_IMAGE_VIA_ALBUM = 1001;
	/**
	 * The same name is given to the picker and used for the JPEG written before upload.
	 */
	final String AVATAR_FILE_NAME = "avatar.jpg";

	// Variables
	ImageView avatar;
	/**
	 * Paging cursor sent as "lastId" when loading more; set from the last JSON tag's "_id" in
	 * saveDataToDB and from column 1 (tid) of the last cached row in AsyncDB.
	 */
	String tagLastId;
	boolean isFirstForTag = true;
	/**
	 * Bitmap decoded from the picked avatar; kept so the upload success callback can show it
	 * without a download.
	 */
	Bitmap tempPic;

	View cont_info;

	// Widget
	ImageView settingsBtn;
	View footView;
	TextView noTags;
	MyListView taglist;
	TagCursorAdapter cursoradapter;
	Cursor listCursor;
	/**
	 * First visible row, saved when scrolling stops and restored each time the adapter is rebuilt.
	 */
	int tagListPos;
	TextView tv_total_tags;
	/**
	 * Set in onItemLongClick before the context menu appears; delItem sends it to the server.
	 */
	String longClickedTid;

	DBManager db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_user);
		enableReceiver();

		// The database is opened here because onResume, which runs after onCreate, queries it
		// through checkTagUpdate and isDBAvailable.
		db = DBManager.getInstance();
		db.open();
		setView();
		// Also called from onNewIntent, so a reused activity refreshes its avatar.
		poccessData(getIntent());

		// if have not read the tutorial before
		if (!app.getSpBoolean(R.string.key_read_help_mine) ) {

			// The flag is stored before the dialog shows, so the tutorial appears only once.
			app.setSpBoolean(R.string.key_read_help_mine, true);
			bmid = R.drawable.tutorial_mine;
			// tutorial dialog
			showDialog(4);
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		poccessData(intent);
	}

	private void poccessData(Intent intent) {

		// show user infomation
		setAvatar();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each flag below is cleared before its widget is refreshed, so one change leads to one
		// refresh.
		if (app.getSpBoolean(R.string.key_has_new_avatar)) {

			app.setSpBoolean(R.string.key_has_new_avatar, false);
			setAvatar();
		}
		if (app.getSpBoolean(R.string.key_has_new_fav)) {

			app.setSpBoolean(R.string.key_has_new_fav, false);
			updateTotal(T_FAV);
		}
		if (app.getSpBoolean(R.string.key_has_new_fans)) {
			app.setSpBoolean(R.string.key_has_new_fans, false);
			updateTotal(T_FANS);
		}
		if (app.getSpBoolean(R.string.key_has_new_follow)) {
			app.setSpBoolean(R.string.key_has_new_follow, false);
			updateTotal(T_FOLLOWS);
		}
		if (app.getSpBoolean(R.string.key_has_new_nick)) {

			// show nick name
			app.setSpBoolean(R.string.key_has_new_nick, false);
			((TextView) findViewById(R.id.nickname)).setText(app
					.getSpString(R.string.key_user_nick));

		}

		// Runs last so that the tag list reloads or is rebuilt after the counters are updated.
		checkTagUpdate();
	}

	/**
	 * An empty stored avatar gives the default drawable; otherwise the stored path is rewritten by
	 * Web.replaceImgInsertUrl with "256/" and loaded asynchronously, and the callback sets the
	 * bitmap.
	 */
	private void setAvatar() {
		if (app.getSpString(R.string.key_user_avatar).equals("")) {
			avatar.setImageResource(R.drawable.default_user_128);
		} else {
			String url = Web.replaceImgInsertUrl(app
					.getSpString(R.string.key_user_avatar), "256/");
			AsyncImageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bm, String imageUrl) {
					avatar.setImageBitmap(bm);
				}
			});
		}
	}

	private void showNoTagMsg() {
		taglist.setVisibility(View.GONE);
		noTags.setVisibility(View.VISIBLE);

	}

	/**
	 * Copies the stored count string into the upper text of the chosen counter; any other type
	 * value changes nothing.
	 */
	private void updateTotal(int type) {
		switch (type) {
		case T_FAV:
			((TextView) findViewById(R.id.upFav)).setText(app
					.getSpString(R.string.key_user_total_favs));
			break;
		case T_FANS:
			((TextView) findViewById(R.id.upFans)).setText(app
					.getSpString(R.string.key_user_fans));
			break;
		case T_FOLLOWS:
			((TextView) findViewById(R.id.upFollow)).setText(app
					.getSpString(R.string.key_user_follows));
			break;
		}

	}

	/**
	 * Returns true only when "my_taglist" holds at least one row; a null cursor or zero rows give
	 * false, and the cursor is closed in both non-null cases.
	 */
	private boolean isDBAvailable() {
		
		MLog.i(TAG, "DB IS OPEN?=" + db.getmDB().isOpen());				
		if (!db.getmDB().isOpen()) {

			db.open();
		}
		// fetch data saved in db
		Cursor c = db.getmDB().query("my_taglist",
				new String[] { BaseColumns._ID, "tid", "avatar", "aid", "nn",
						"cms", "tag", "cont", "img", "time", "fwd", "pub",
						"isfwd", "iscms" }, null, null, null, null, null);
		// if db have no data, then just return false
		if (c == null ) {
			return false;
		} else if( c.getCount() ==0){
			c.close();
			return false;
		}
		c.close();
		return true;
	}

	/**
	 * The "" argument is required by execute but doInBackground ignores it.
	 */
	private void setViewFromDB() {

		AsyncDB task = new AsyncDB();
		task.execute("");
	}

	/**
	 * Result 0 means the table was empty and the cursor is already closed; result 1 means rows
	 * exist and listCursor stays open for the adapter.
	 */
	private class AsyncDB extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dialog 0 is the progress dialog; onPostExecute removes it.
			showDialog(0);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer status;
			if (!db.getmDB().isOpen()) {
				db = DBManager.getInstance();
			}
			listCursor = db.getmDB().query(
					"my_taglist",
					new String[] { BaseColumns._ID, "tid", "avatar", "aid",
							"nn", "cms", "tag", "cont", "img", "time", "fwd",
							"pub", "isfwd", "iscms" }, null, null, null, null,
					null);

			// if total tags less than 25, then hide the footer, on the thread that owns the views
			if (listCursor.getCount() < 25) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						footView.setVisibility(View.GONE);
					}
				});
			}

			// An empty cursor is closed here because onPostExecute does not pass it to an adapter.
			if (listCursor.getCount() == 0) {
				listCursor.close();
				status = 0;
			} else {

				// The tid of the last row becomes the paging point, so "load more" asks for tags
				// after everything already cached.
				listCursor.moveToLast();
				tagLastId = listCursor.getString(1);
				status = 1;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			removeDialog(0);
			// Storing "0" lets checkTagUpdate show the empty message next time without calling the
			// server.
			if (result == 0) {
				showNoTags();
				app.setSpString(R.string.key_user_totalTag, "0");
			} else if (result == 1) {
				setDB2TagList();
			}

		}
	}

	/**
	 * listCursor is handed to the adapter and must stay open while the list shows it.
	 */
	private void setDB2TagList() {
		noTags.setVisibility(View.GONE);
		taglist.setVisibility(View.VISIBLE);
		cursoradapter = new TagCursorAdapter(this, listCursor, true, true);
		taglist.setAdapter(cursoradapter);
		taglist.setSelection(tagListPos);

		//tell android if use fastScroller
		taglist.setFastScrollEnabled(listCursor.getCount() > 40 ? true : false);
	}

	/**
	 * A refresh first deletes every cached row and returns without saving if the database is
	 * closed; a load-more appends to what is there.
	 */
	private void saveDataToDB(boolean isRefresh, JSONObject json) {
		
		if (isRefresh) {
			if (!db.getmDB().isOpen()) {
				return;
			}
			db.getmDB().delete("my_taglist", null, null);
		}

		try {

			JSONArray jArr = json.getJSONArray("tags");
			int len = jArr.length();

			//如果拉回的tag少就把footView关闭
			if (len < 25) {
				footView.setVisibility(View.GONE);
			}else{
				footView.setVisibility(View.VISIBLE);				
			}
			
			// An empty reply leaves tagLastId and the table unchanged.
			if (len > 0) {
				tagLastId = jArr.getJSONObject(len - 1).getString("_id");
				for (int i = 0; i < len; i++) {
					JSONObject j = jArr.getJSONObject(i);
					JSONObject auth = j.getJSONObject("auth");

					JSONArray imgArr = j.getJSONArray("img");
					// Only the first image is stored; a tag with no images gets "".
					String img = imgArr.length() == 0 ? "" : imgArr
							.getString(0);
					// Each tag becomes one row of 13 columns, with author fields taken from "auth"
					// and the two flags from "type".
					db.insertData("my_taglist", new String[] { "tid", "avatar",
							"aid", "nn", "cms", "tag", "cont", "img", "time",
							"fwd", "pub", "isfwd", "iscms" },
							new String[] { j.getString("_id"),
									auth.getString("avatar"),
									auth.getString("id"), auth.getString("nn"),
									j.getString("cms"), j.getString("tag"),
									j.getString("cont"), img,
									j.getString("time"), j.getString("fwd"),
									j.getString("pub"),
									j.getJSONObject("type").getString("isfwd"),
									j.getJSONObject("type").getString("iscms") });
				}

			}

		} catch (JSONException e1) {
			// A JSON error stops the loop, and rows already inserted stay in the table.
			e1.printStackTrace();
		}
	}

	/**
	 * Wires the title bar, profile panel and tag list, and fills the profile texts from stored
	 * preferences.
	 */
	private void setView() {

		// title bar
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		TextView tv_title = (TextView) findViewById(R.id.bar_title);
		tv_title.setText(getString(R.string.page_title_mine));
		settingsBtn = (ImageView) findViewById(R.id.btn_right1);
		settingsBtn.setVisibility(View.VISIBLE);
		settingsBtn.setImageResource(R.drawable.btn_settings);
		settingsBtn.setOnClickListener(this);

		// right2 is Messages Btn
		ImageView iv_msg = (ImageView) findViewById(R.id.btn_right2);
		iv_msg.setVisibility(View.VISIBLE);
		iv_msg.setImageResource(R.drawable.btn_msg);
		iv_msg.setOnClickListener(this);

		noTags = (TextView) findViewById(R.id.tv_notags);
		noTags.setOnClickListener(this);

		cont_info = findViewById(R.id.personCont);
		avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setOnClickListener(this);
		findViewById(R.id.btnChangeAvatar).setOnClickListener(this);
		findViewById(R.id.fansCount).setOnClickListener(this);
		findViewById(R.id.followCount).setOnClickListener(this);
		findViewById(R.id.favCount).setOnClickListener(this);

		// show user infomation
		if (app.getSpString(R.string.key_user_avatar).equals("")) {
			avatar.setImageResource(R.drawable.default_user_128);
		} else {
			// This first load builds the URL from the stored web image prefix plus the avatar
			// path, unlike setAvatar, which rewrites the path with "256/".
			AsyncImageLoader.loadBitmap( app
					.getSpString(R.string.key_web_img)
					+ app.getSpString(R.string.key_user_avatar),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bm, String imageUrl) {
							avatar.setImageBitmap(bm);
						}
					});
		}
		((TextView) findViewById(R.id.nickname)).setText(app
				.getSpString(R.string.key_user_nick));
		((TextView) findViewById(R.id.email)).setText(app
				.getSpString(R.string.key_user_email));
		((TextView) findViewById(R.id.upFav)).setText(app
				.getSpString(R.string.key_user_total_favs));
		((TextView) findViewById(R.id.downFav))
				.setText(getString(R.string.info_fav));
		((TextView) findViewById(R.id.upFans)).setText(app
				.getSpString(R.string.key_user_fans));
		((TextView) findViewById(R.id.downFans))
				.setText(getString(R.string.info_fans));
		((TextView) findViewById(R.id.upFollow)).setText(app
				.getSpString(R.string.key_user_follows));
		((TextView) findViewById(R.id.downFollow))
				.setText(getString(R.string.info_follow));

		// find foot_view on time, for we will manipulate footView when refresh
		// list
		taglist = (MyListView) findViewById(R.id.taglist);
		// The footer is added before any adapter is set, which older Android list views require.
		taglist.isShowSubInfo = true;
		footView = LayoutInflater.from(this).inflate(
				R.layout.item_foot_load_more, null);
		taglist.addFooterView(footView);
		footView.setOnClickListener(this);
		taglist.setOnScrollListener(this);
		taglist.setOnItemLongClickListener(this);
		taglist.setOnItemClickListener(this);
		taglist.setonRefreshListener(this);
		registerForContextMenu(taglist);

		tv_total_tags = (TextView) findViewById(R.id.tv_sub_info);
		// Fills the sub-info text from the stored tag total.
		setUserTotalTags();

	}

	private void setUserTotalTags() {
		// The count is parsed and put in place of "x" in the template, so a stored "12" gives the
		// template with 12.
		int totaltags = Integer
				.parseInt(app.getSpString(R.string.key_user_totalTag));
		tv_total_tags.setText(app.getString(R.string.info_tags_total).replace(
				"x", totaltags + ""));
	}

	/**
	 * A newly sent tag forces a server refresh; otherwise work is done only while the list has no
	 * adapter: show cached rows, show the empty message when the stored total is "0", or fetch
	 * from the server.
	 */
	private void checkTagUpdate() {

		taglist.setUpdateTime(app
				.getSpString(R.string.key_last_refresh_time_my_tags));
		Boolean hvNew = app.getSpBoolean(R.string.key_has_new_sent);
		if (hvNew) {
			app.setSpBoolean(R.string.key_has_new_sent, false);
			setUserTotalTags();
			loadTagData(true);
		} else if (taglist.getAdapter() == null) {
			if (isDBAvailable()) {
				setViewFromDB();
			} else {
				// nothing cached: show empty message or load from server
				if (app.getSpString(R.string.key_user_totalTag)
						.equals("0")) {
					showNoTagMsg();
				} else {
					noTags.setVisibility(View.GONE);
					taglist.setVisibility(View.VISIBLE);
					loadTagData(true);
				}
			}
		}
	}

	private void showNoTags() {
		noTags.setVisibility(View.VISIBLE);
		taglist.setVisibility(View.GONE);
	}

	/**
	 * A refresh sends no lastId and replaces the table; a load-more sends tagLastId and appends.
	 * Either way, setViewFromDB then re-reads and shows the whole table.
	 */
	private void loadTagData(final boolean isRefresh) {
		showDialog(0);

		RequestParams p = new RequestParams();
		if (!isRefresh) {
			p.put("lastId", tagLastId);
		}
		Tag.RequestTagCallBack cb = new Tag.RequestTagCallBack() {

			@Override
			public void callBack(JSONObject json) {

				// remove dialog
				removeDialog(0);
				if(isRefresh){
					//reset footview style
					taglist.onRefreshComplete();
				}
				// Saves the list's refresh time so checkTagUpdate can show it next time.
				app.setSpString(R.string.key_last_refresh_time_my_tags,
						taglist.lastUpdateTime);
				saveDataToDB(isRefresh, json);
				setViewFromDB();
			}

			@Override
			public void callBackOnFail() {

				if(isRefresh){
					//reset footview style
					taglist.onRefreshComplete();
				}
				removeDialog(0);
			}
		};
		Tag.requestTagList(p, cb);
	}
	
	/**
	 * On success the list is reloaded with a refresh, which clears and refills the cache, so the
	 * deleted tag disappears.
	 */
	private void delItem(){
		
		RequestParams p = new RequestParams();
		p.put("tid", longClickedTid);
		
		showDialog(0);
		Tag.delTag(p, new Tag.DelCallBack() {
			
			@Override
			public void callBackOnFail() {
				removeDialog(0);
				Utils.getInstance().makeToast(R.string.web_error_timeout);		
			}
			
			@Override
			public void callBack(JSONObject json) {
				removeDialog(0);
				loadTagData(true);
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		// foot_root is the load-more footer, which fetches the page after tagLastId.
		case R.id.foot_root:
			loadTagData(false);
			break;
		case R.id.avatar:
			Photo.selectAvatar(AVATAR_FILE_NAME, new Photo.CallBack(){
				@Override
				public void setData(Intent intent) {
					startActivityForResult(intent, GET_IMAGE_VIA_ALBUM);
				}
			});
			break;
		case R.id.fansCount:
			// The fans list opens only when the stored count is not "0"; an empty stored count is
			// passed on as total 0.
			if (!app.getSpString(R.string.key_user_fans).equals("0")) {
				Intent intent = new Intent(this, FansFollowActivity.class);

				Bundle b = new Bundle();
				b.putBoolean("isFansPage", true);
				b.putBoolean("isMe", true);
				int total;
				String fansSum = app.getSpString(R.string.key_user_fans);
				if (fansSum.equals("")) {
					total = 0;
				} else {
					total = Integer
							.parseInt(fansSum);
				}
				b.putInt("total", total);
				intent.putExtras(b);

				startActivity(intent);
			}
			break;
		case R.id.followCount:
			// Same rule as fansCount, with isFansPage set to false.
			if (!app.getSpString(R.string.key_user_follows).equals("0")) {
				Intent intent = new Intent(this, FansFollowActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("isFansPage", false);
				b.putBoolean("isMe", true);
				int total;
				String followSum = app.getSpString(R.string.key_user_follows);
				if (followSum.equals("")) {
					total = 0;
				} else {
					total = Integer
							.parseInt(followSum);
				}
				b.putInt("total", total);
				intent.putExtras(b);

				startActivity(intent);
			}
			break;
		case R.id.tv_notags:
			Intent i = new Intent(this, AttachActivity.class);
			startActivity(i);
			break;
		case R.id.btnChangeAvatar:
			Photo.selectAvatar(AVATAR_FILE_NAME, new Photo.CallBack(){
				@Override
				public void setData(Intent intent) {
					startActivityForResult(intent, GET_IMAGE_VIA_ALBUM);
				}
			});
			break;
		case R.id.favCount:
			if (!app.getSpString(R.string.key_user_total_favs).equals("0")) {

				Intent intent = new Intent(this, FavActivity.class);
				startActivity(intent);
			}
			break;

		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_right1:

			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_right2:

			// i was declared in the tv_notags case; all cases of a switch share one scope.
			i = new Intent(this, MessagesActivity.class);
			startActivity(i);
			break;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Saving only when scrolling stops gives the settled position to restore.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			tagListPos = taglist.getFirstVisiblePosition();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Pull-to-refresh is allowed only while one of the first three rows is at the top.
		taglist.setRefreshState( firstVisibleItem < 3 );		
		// The profile panel hides past row 4 and shows below row 3; at rows 3 and 4 it stays as it
		// is, so it switches only after crossing that gap.
		if (firstVisibleItem > 4) {
			cont_info.setVisibility(View.GONE);
		} else if (firstVisibleItem < 3) {
			cont_info.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter index is the list position minus 1, so position 1 reads adapter row 0;
		// column 1 is tid.
		String tid = ((Cursor) cursoradapter.getItem(position-1)).getString(1);
		Bundle b = new Bundle();
		b.putString("tid", tid);
		Intent i = new Intent(this, ConversationActivity.class);
		i.putExtras(b);
		startActivity(i);
	}

	@Override
	public void onRefresh() {
		loadTagData(true);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Cursor c = ((Cursor)cursoradapter.getItem(position - 1));
		longClickedTid = c.getString(c.getColumnIndex("tid"));

		// Returning false leaves the event unconsumed, so the context menu registered in setView
		// still opens after the tid is saved.
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_SHARE:

			break;
		case MENU_FORWARD:
			break;
		// The dialog's text and OK action must be set before dialog 2 is shown.
		case MENU_DEL:
			//show dialog message to confirm DEL item
			setDelDialog();
			showDialog(2);
			break;

		}
		return super.onContextItemSelected(item);
	}

	/**
	 * strId and oklistener are read when dialog 2 is built; setReUploadDialog sets the same
	 * fields, so the last one set wins.
	 */
	private void setDelDialog() {
		strId = R.string.info_confirm_to_del_tag;
		oklistener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delItem();	
				
				// removeDialog discards the cached dialog, so the next showDialog(2) is rebuilt
				// with whatever text and listener are current then.
				removeDialog(2);
			}		
		};
		
	}
	

	/**
	 * Does nothing when no bitmap was picked or the file cannot be written; otherwise it posts the
	 * JPEG as "image" with "type" "1".
	 */
	private void uploadImg() {

		if (tempPic != null) {
			String dir = Environment.getExternalStorageDirectory()
					+ "/pelredor/pelredor_upload";
			File f = Img.bitmapToFile(dir, AVATAR_FILE_NAME, tempPic, 60);
			if (f != null) {
				RequestParams r = new RequestParams();
				try {
					InputStream is = new FileInputStream(f);
					r.put("image", is, f.getName(), "image/jpeg");
					r.put("type", "1");

					// show dialogue
					showDialog(0);
					Web.uploadImg(Web.getBaseUrl() + "img/upload", r, "avatar",
							new Web.CallBack() {

								@Override
								public void setData(JSONObject json,
										AsyncHttpClient client) {
									removeDialog(0);
									// Both callbacks close the file stream once the request has
									// finished.
									Util.closeQuietly(is);
									try {
										// The server's "img" value becomes the stored avatar path;
										// the local bitmap is shown at once, and the flag makes
										// the next onResume reload it through setAvatar.
										app.setSpString(R.string.key_user_avatar,
												 json.getString("img"));
										avatar.setImageBitmap(tempPic);
										Utils.getInstance().makeToast(
												R.string.feedback_hv_uploaded_avatar);

										app.setSpBoolean(
												R.string.key_has_new_avatar, true);
									} catch (JSONException e) {
										e.printStackTrace();
										//upload again option
										setReUploadDialog();
									}
								}

								@Override
								public void onFail(String message) {

									removeDialog(0);
									Util.closeQuietly(is);
									//upload again option
									setReUploadDialog();
								}
							});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					//give up upload 
					strId = R.string.feedback_can_not_find_avatar_file;
					// Dialog 1 reports the missing file and offers no retry.
					showDialog(1);
				}
			}
		}
	}

	/**
	 * A retry calls uploadImg again with the same tempPic.
	 */
	private void setReUploadDialog() {

		strId = R.string.dialog_info_upload_again;
		oklistener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				uploadImg();
				removeDialog(2);		
			}		
		};
		showDialog(2);
	}
	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only the delete item is offered, whichever row was long-pressed.
		menu.add(0, MENU_DEL, 0, getString(R.string.menu_del));
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case GET_IMAGE_VIA_ALBUM:
				if (data != null) {
					// The image is read from Photo's temp file rather than from the returned
					// intent; a null file skips the upload.
					File tempFile = Photo.getTempFile();
					if (tempFile == null) // storage not mounted
						break;
					tempPic = BitmapFactory.decodeFile(tempFile
							.getAbsolutePath());
					uploadImg();
				} else {
					// A null result intent returns before super.onActivityResult runs.
					return;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

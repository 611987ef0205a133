/*
 * On start, a worker thread waits for the app database and its offline and selectors tables, adds
 * columns to them, then fetches a selector JSON document synchronously into sync_response. If the
 * document asks for an update and the installed app version is below old_max_ver, a FORCE_UPDATE
 * message goes to the handler, which shows a tip. The document's selector version is then compared
 * with the updateRecord row inside one transaction, and a newer version replaces the selectors
 * table with the document's list. onCreate must run before onStartCommand, because the thread uses
 * the app and handler it sets.
 */
package com.pelredor.neo.Services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelredor.neo.App;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This service will check local version with remote version, update selectors if remote version higher than local. */
public class UpdateService extends Service {
public static final int REQUEST_SELECTOR = 100;
public static final int SELECTOR_UPDATE = 102;
public static final int FORCE_UPDATE = 101;
/**
 * Filled in place by sendRequest; a null content means no response to work with, and the whole
 * check is skipped.
 */
private WebUtils.SyncResponse sync_response = new WebUtils.SyncResponse();
private App app;
private DBManager db;
private Handler handler;
	public UpdateService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();
		app = (App)(getApplicationContext());
		// Built without a Looper argument, so it is bound to the thread that runs onCreate; the
		// worker thread sends messages here so the tip is shown on that thread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case FORCE_UPDATE:
					app.Tip(R.string.tip_force_update);
					break;
				}
			}
			
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				db = DBManager.getInstance(app);
				// Polls on the worker thread until the file and both tables exist, so the column
				// additions below never run against a missing table.
				while (true) {
					if (db.checkDataBaseExists("PELREDOR_DATA.db")) {
						if (db.isTableExist(db, "offline") && db.isTableExist(db, "selectors"))
							break;
					}
				}
				try {
					// Each call gives a column a type and a default; the selector insert further
					// down writes remove_eles, img_prefix and img_src, so those columns have to be
					// in place first.
					db.addKeyForTable("offline", "created_via", "INTEGER", 0, "int");
					db.addKeyForTable("selectors", "remove_eles", "TEXT", "", "string");
					db.addKeyForTable("selectors", "img_prefix", "TEXT", "", "string");
					db.addKeyForTable("selectors", "img_src", "TEXT", "", "string");
					/** Get remote version. */
					WebUtils.Request_params params = new WebUtils.Request_params();
					params.api = "static";
					params.method = "get";
					// The dev flag chooses which of two files to read, and the random number makes
					// every request's query string different, so a cached copy is not reused.
					params.url = MLog.is_dev ? 
							"https://static.example/json/selector.txt?" + Math.random() :
							"https://static.example/json/selector.json?" + Math.random();
					params.request_code = REQUEST_SELECTOR;
					WebUtils.getInstance(UpdateService.this).sendRequest(params, sync_response);
					if (sync_response.content != null) {
						JSONObject json = new JSONObject(sync_response.content);
						// A missing key throws JSONException, which the catch below handles, so
						// nothing is written to the database.
						boolean check_update = json.getBoolean("update");
						if (check_update) {
							int current_ver = Utils.getVersion(app);
							int max_supported_ver = json.getInt("old_max_ver");
							// With current_ver 5 and old_max_ver 7 the tip is shown; with
							// current_ver 7 it is not. The selector check runs in both cases.
							if (current_ver < max_supported_ver) {
								handler.sendEmptyMessage(FORCE_UPDATE);
							}
						}
						// Read before the transaction starts, so a missing ver stops the update
						// before any write.
						int selector_ver = json.getInt("ver");
						// One transaction: a selector that can't be read leaves the version and the old selectors as they were.
						db.getmDB().beginTransaction();
						try {
							updateSelectorInDB(selector_ver, json);
							db.getmDB().setTransactionSuccessful();
						} finally {
							db.getmDB().endTransaction();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// Returns at once; the worker thread carries on by itself.
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Uses the first updateRecord row as the stored selector version and decides from it whether
	 * the selectors table is rebuilt; a JSONException thrown here passes up to the caller, which
	 * then leaves its transaction unmarked.
	 */
	private void updateSelectorInDB(int remote_ver, JSONObject json) throws JSONException {
		Cursor c = db.getmDB().query("updateRecord", new String[]{ "_id", "app_ver", "selector_ver"}, null, null, null, null, null);
		boolean isUpdate = false;
		// No record yet: a row is created with app_ver 0 and the remote version, and the list is
		// always loaded.
		if (c.getCount() == 0) {
			db.insertData("updateRecord", new String[]{"app_ver", "selector_ver"}, new Object[]{0, remote_ver}, new String[]{"int", "int"});
			isUpdate = true;
		} else {
			c.moveToFirst();
			int local_ver = c.getInt(c.getColumnIndex("selector_ver"));
			// Local 3 and remote 4 rebuilds the table; equal versions leave it untouched.
			if (local_ver < remote_ver) {
				db.updateData("updateRecord", "_id", 0L, new String[]{"selector_ver"}, new Object[]{remote_ver}, new String[]{"int"});
				isUpdate = true;
			}
		}
		c.close();
		if (isUpdate) {
			JSONArray jsonArray = json.getJSONArray("list");
			// An empty list leaves the old selectors in place even though the new version is
			// recorded.
			if (jsonArray.length() > 0)
				db.getmDB().execSQL("DELETE FROM selectors");
			JSONObject item;
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				item = jsonArray.getJSONObject(i);
				// Column names, values and type tags are parallel arrays of 20 entries matched by
				// index, so all three must change together; several JSON keys differ from their
				// columns, such as title_rex for title_pattern, and keep_title "no" is stored as
				// -1 and any other value as 0.
				db.insertData("selectors", 
						new String[]{
							"site_id", "site_name", "channel_id", "link_pattern", 
							"link_prefix", "home_page", "title_pattern", "author_pattern",  
							"content_pattern", "extra_pattern", "tags_pattern", 
							"source", "priority", "wrapper", 
							"wrapper_style", "user_agent", "is_keep_title", "remove_eles",
							"img_prefix", "img_src"
						}, 
						new Object[]{
							item.getInt("_id"), item.getString("site"), item.getString("channel_id"), item.getString("link_pattern"),
							item.getString("link_prefix"), item.getString("home_page"), item.getString("title_rex"), item.getString("auth_rex"),
							item.getString("cont_rex"), item.getString("extra_rex"), item.getString("tag_rex"),
							item.getString("source"), item.getInt("priority"), item.getString("wrapper"), 
							item.getString("wrapper_style"), item.getString("user_agent"), (item.getString("keep_title").equals("no") ? -1 : 0), item.getString("remove_eles"),
							item.getString("img_prefix"), item.getString("img_src")
						}, 
						new String[]{"int", "string", "string", "string",
									 "string", "string", "string", "string",
									 "string", "string", "string",
									 "string", "int", "string", 
									 "string", "string", "int", "string",
									 "string", "string"});
			}
			// Counts the rows after the inserts, so arg1 carries the number of selectors now
			// stored.
			c = db.getAll("selectors", new String[] { "site_id" });
			Message msg = handler.obtainMessage();
			msg.arg1 = c.getCount();
			c.close();
			msg.what = SELECTOR_UPDATE;
			handler.sendMessage(msg);
		}
	}

}

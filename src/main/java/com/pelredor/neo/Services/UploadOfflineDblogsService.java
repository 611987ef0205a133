/*
 * When started with a network available and the auto-send preference on, a worker thread waits for
 * the database and its offline table, loads all offline dblogs, and passes a non-empty list to the
 * handler as DB_READY. The handler gives the list to a new DblogUploadManager with this service as
 * its finish callback. Each finished dblog has its offline record deleted, and the end of the
 * batch shows a tip through a REQUEST_UPLOAD message.
 */
package com.pelredor.neo.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelredor.neo.App;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.Models.CoverImage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.OfflineDblogManager;
import com.pelredor.neo.Utils.WebUtils;

import java.util.ArrayList;

public class UploadOfflineDblogsService extends Service implements
		DblogUploadManager.OnUploadFinish {
public static final int REQUEST_UPLOAD = 100;
public static final int DB_READY = 201;
App app;
Handler handler;
	public UploadOfflineDblogsService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (App)this.getApplicationContext();
		handler = new Handler() {

			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message mmsg) {
				super.handleMessage(mmsg);
				ArrayList<DblogUploadManager.UploadDblogBean> dblogs;
				switch (mmsg.what) {
				case DB_READY:
					// The cast holds only because the worker thread puts exactly this list type
					// into obj for DB_READY.
					dblogs = (ArrayList<DblogUploadManager.UploadDblogBean>) mmsg.obj;
					uploadDblogs(dblogs);
					break;
				case REQUEST_UPLOAD:
					app.Tip(R.string.tip_finish_uploading_all_offline_dblogs);
					break;
				}
			}
			
		};
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/** If network not available, then return with super result. */
		if (!WebUtils.isNetworkAvailable(this))
			return super.onStartCommand(intent, flags, startId);
		
		new Thread() {

			@Override
			public void run() {
				super.run();
				app.getBool(R.string.preference_key_auto_send_via_wifi);
				// When the preference is false, the thread ends without touching the database or
				// the network.
				if (app.getBool(R.string.preference_key_auto_send_via_wifi)) {
					DBManager db = DBManager.getInstance(app);
					// Wait until the database and the offline table are ready
					while (true) {
						// Polls until the file and the offline table exist, so the offline dblogs
						// are never read from a missing table.
						if (db.checkDataBaseExists("PELREDOR_DATA.db") && db.isTableExist(db, "offline"))
							break;
					}
					ArrayList<DblogUploadManager.UploadDblogBean> dblogs = OfflineDblogManager.getInstance(UploadOfflineDblogsService.this).getAllOfflineDblogs();
					// An empty list sends no message, so no upload starts and no tip is shown.
					if (dblogs.size() > 0) {
						Message msg = handler.obtainMessage();
						msg.what = DB_READY;
						msg.obj = dblogs;
						msg.sendToTarget();
					}
				}
			}
			
		}.start();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void uploadDblogs(ArrayList<DblogUploadManager.UploadDblogBean> dblogs) {
		DblogUploadManager upload_manager = new DblogUploadManager(this, null);
		upload_manager.setOnUploadFinish(this);
		upload_manager.prepareToCreate(dblogs, false, false);
	}

	@Override
	public void onCoverImageCandidatesReady(ArrayList<CoverImage> links,
			DblogUploadManager.UploadDblogBean dblog) {
		/** We won't use this method, blank here. */
	}

	@Override
	public void onUploadFinish(DblogUploadManager.UploadDblogBean dblog, boolean is_finish_all) {
		// The finish tip is queued before the last dblog's record is deleted; the delete is keyed
		// by offline_dblog_id, so each finished dblog is removed from offline storage once.
		if (is_finish_all)
			handler.sendEmptyMessage(REQUEST_UPLOAD);
		/** Delete dblog from database. */
		OfflineDblogManager.getInstance(this).deleteOfflineDblog(dblog.offline_dblog_id);
	}

}

/*
 * Checks a server for a newer build and offers it to the user, and provides the parts for
 * downloading an APK behind a progress dialog. checkNewVer stores the application context in app,
 * compares the server's build number with the installed versionCode, and shows a dialog whose
 * checkbox turns automatic checks on or off. DownloadTask writes the download to a temp file and
 * publishes total and received bytes through static fields; the static handler copies them into
 * the dialog created by showWaitDialog. When the download finishes, DownloadTask opens the file
 * for installation. app must be set by checkNewVer before showWaitDialog or DownloadTask run.
 */
package com.pelredor.neo.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import com.pelredor.neo.Utils.MLog;

public class AutoUpdate {
	
	private static AppContext app;
	private static final int GET_TOTAL_SIZE = 0;
	private static final int UPDATE_NUM = 1;
	private static int fileSize;
	private static int downloadFileSize;
	private static ProgressDialog dialog;
	private static final String TAG = "AutoUpdate";
	/**
	 * Created when the class is initialized, so it uses that thread's Looper. It reads fileSize
	 * and downloadFileSize only when a message is handled, so it shows the latest values rather
	 * than the values at send time. dialog must exist by then.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case GET_TOTAL_SIZE:
					dialog.setMax(fileSize);
					break;
				case UPDATE_NUM:
					dialog.setProgress(downloadFileSize);
			}
		}
	};

	/**
	 * Returns 0 when the package lookup fails, which makes any server build number above 0 count
	 * as newer.
	 */
	public static int getVersion() {
		int appVersion = 0;
		PackageManager manager = Utils.getInstance().getCtx().getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(Utils.getInstance().getCtx().getPackageName(), 0);
			appVersion = info.versionCode; // vcode
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return appVersion;
	}
	
	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getVersionName() {
		String vcode = "";
		PackageManager manager = Utils.getInstance().getCtx().getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(Utils.getInstance().getCtx().getPackageName(), 0);
			vcode = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return vcode;
	}
	
	public static void checkNewVer(boolean isInitiative, Context ctx) {
		app = ((AppContext)Utils.getInstance().getCtx());	
		// Once the user has turned automatic checks off, even a check the user starts returns here
		// with no message.
		if (app.getSpBoolean(R.string.key_manual_update)) return;
		if (Web.haveNetWork()) {
			RequestParams p = new RequestParams();
			p.put("type", "1");
			Web.executeGet(Web.getBaseUrl() + "update/checkver", p, new Web.CallBack() {
				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					try {
						int ver = json.getInt("ver"); //version build number
						// Only the build number decides; vern is used only for display.
						if (ver > AutoUpdate.getVersion()) { 
							String verName = json.getString("vern"); //version name
							String url = json.getString("url");
							String info = json.getString("info");
							// The text reads attach_pelredor, a space, verName, a space,
							// attach_ver, then info with no space before it.
							info = app.getString(R.string.attach_pelredor) + " " + verName + " " + app.getString(R.string.attach_ver) + info;
							showUpdateDialog(url, info, ctx);
						} else if (isInitiative) { //show no new version message
							Utils.getInstance().makeToast(R.string.feedback_newest_version);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFail(String arg2) {
				}
			});
		}
	}
	
	private static void showUpdateDialog(final String downloadLink, String updateInfo, Context ctx) {
		View v = new View(ctx);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		v = inflater.inflate(R.layout.dialog_update, null);
		TextView info = (TextView)v.findViewById(R.id.info);
		info.setText(updateInfo);
		CheckBox modeBox = (CheckBox)v.findViewById(R.id.updateMode);
		// Checked means automatic checks. The stored flag is the inverse, so unchecking sets
		// key_manual_update to true and stops later checkNewVer calls.
		modeBox.setChecked(!app.getSpBoolean(R.string.key_manual_update));
		modeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				app.setSpBoolean(R.string.key_manual_update, !isChecked);
			}
		});
		
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx)
		.setTitle(app.getString(R.string.dialog_title_update))
		.setIcon(R.drawable.app_logo_48)
		.setView(v)
		.setPositiveButton(app.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
	            // NEW_TASK is needed because the activity is started from the application context,
	            // not from an Activity.
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.setAction(Intent.ACTION_VIEW);
	            Uri uri = Uri.parse(downloadLink);
	            i.setData(uri);
	            app.startActivity(i);
			}
		})
		.setNegativeButton(app.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.show();
	};
	
	/**
	 * Must run before DownloadTask sends messages, because the handler dereferences dialog; it
	 * also reads app.
	 */
	public static void showWaitDialog(Context ctx) {
		dialog = new ProgressDialog(ctx);
		dialog.setMessage(app.getString(R.string.info_pelredor_updating));
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.show();
    }

	private static class DownloadTask extends AsyncTask<String, String, Integer> {
		
		static final int FINISH_DOWNLOADING = 0;
		static final int WRONG_URL = 1;
		static final int WEB_ERROR = 2;
		File myTempFile;
		
		@Override
		protected Integer doInBackground(String... params) {
			// The link is trimmed. URLUtil.isNetworkUrl rejects anything that is not an http or
			// https URL, and the task then returns WRONG_URL without connecting.
			String str = params[0].trim();
			MLog.v(TAG, "downloadLink2=" + str + " " + !URLUtil.isNetworkUrl(str)) ;
			if (!URLUtil.isNetworkUrl(str)) return WRONG_URL;
			MLog.v(TAG, "downloadLink=" + str);
			try {
				URL myURL = new URL(str);
				URLConnection conn;
				conn = myURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				// -1 when the server sends no length; the dialog maximum is then -1.
				fileSize = conn.getContentLength();
				handler.sendEmptyMessage(GET_TOTAL_SIZE);
				
				myTempFile = File.createTempFile("Pelredor", ".apk");
				FileOutputStream fos = new FileOutputStream(myTempFile);
				// With a 128-byte buffer, one UPDATE_NUM message is sent for every read of up to
				// 128 bytes.
				byte[] buf = new byte[128];
				downloadFileSize = 0;
				while (true) {
					int numread = is.read(buf);
					if (numread <= 0) {
						// download successfully
						MLog.i("pelredor", "getDataSource() Download  ok...");
						try {
							is.close();
						} catch (Exception ex) {
							MLog.e("pelredor", "getDataSource() error: " + ex.getMessage());
						}
						return FINISH_DOWNLOADING;
					} else {
						fos.write(buf, 0, numread);
						downloadFileSize += numread;
						handler.sendEmptyMessage(UPDATE_NUM);
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			// Reached only after a MalformedURLException or an IOException.
			return WEB_ERROR;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Only FINISH_DOWNLOADING is acted on; other results leave the dialog as it is.
			switch (result) {
			case FINISH_DOWNLOADING:
				dialog.cancel();
				dialog.dismiss();
				openFile(myTempFile);
			}
		}
		
		private void openFile(File file) {
			MLog.v(TAG, "download file path=" + myTempFile.getAbsolutePath());
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// The package-archive MIME type lets the system hand the file to its package
			// installer.
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			app.startActivity(intent);
		}
		
	}
}

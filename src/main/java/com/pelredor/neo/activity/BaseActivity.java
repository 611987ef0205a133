/*
 * Base screen that fixes portrait orientation, records screen size once into Constant, reports
 * lifecycle events to MobclickAgent and finishes itself when a QUIT_INTENT broadcast arrives.
 * Subclasses show dialogs by id through showDialog and removeDialog. onCreateDialog builds each
 * dialog from strId, bmid or loadingInfo, so those fields must be set before showDialog is called.
 * The broadcast receiver is registered in onCreate and unregistered either on destroy or on the
 * quit broadcast, whichever comes first.
 */
package com.pelredor.neo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.dialog.ConfirmDialog;
import com.pelredor.neo.dialog.IntroDialog;
import com.pelredor.neo.dialog.LoadingDialog;
import com.pelredor.neo.dialog.MessageDialog;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity implements View.OnClickListener {
	
	public static final String TAG = "BaseActivity";
	
	/**
	 * Any activity whose receiver is registered through enableReceiver calls finish when a
	 * broadcast with this action is sent.
	 */
	public static final String QUIT_INTENT = "tagu.intent.QUIT";

	protected AppContext app;
	protected boolean showConfirmWin;

	/**
	 * Dialog ids for showDialog and removeDialog; subclasses pass the literal 0 for the loading
	 * dialog.
	 */
	public final int DIALOG_LOADING = 0;
	public final int DIALOG_MSG = 1;
	public final int DIALOG_CONFIRM = 2;
	public final int DIALOG_LOADING_INFO = 3;
	public final int DIALOG_INTRO = 4;

	/**
	 * Both are cached after first creation. The message dialog gets its text refreshed in
	 * onPrepareDialog, but the intro dialog keeps the bmid it was first built with.
	 */
	MessageDialog msgDialog;
	IntroDialog introDialog;
	protected BroadcastReceiver receiver;
	/**
	 * Read by DIALOG_MSG and DIALOG_CONFIRM, so set it before calling showDialog with either id.
	 */
	public int strId = R.string.dialog_info_msg;
	public int bmid;
	public boolean isLeave = false;
	public Object loadingInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppContext) getApplicationContext();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Clearing the field first lets the null check in enableReceiver go ahead and register.
		this.receiver = null;
		this.enableReceiver();
		initialConstant();
		
		//友盟错误提交
		MobclickAgent.onError(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets subclasses check, after an async reply, whether the screen has already gone.
		this.isLeave = true;
		this.disableReceiver();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The message dialog is built once, so each showing gives it the current strId.
		if (id == DIALOG_MSG && dialog instanceof MessageDialog)
			((MessageDialog) dialog).changeMsg(strId);
	}

	private void initialConstant() {
		// Runs only while SCREEN_WIDTH is still 0, so only the first activity fills it. Width
		// takes the shorter side and height the longer, so a 1920x1080 display gives 1080 and 1920
		// in either orientation. The toast then sits 384 pixels above centre.
		if (Constant.SCREEN_WIDTH == 0) {
			Display display = getWindowManager().getDefaultDisplay();
			Constant.SCREEN_WIDTH = Math.min(display.getWidth(),display.getHeight()); 
			Constant.SCREEN_HEIGHT = Math.max(display.getWidth(),display.getHeight()); 
			
			Utils.getInstance().setToastPosY((int)(Constant.SCREEN_HEIGHT * -0.2f));
		}
		
	}

	@SuppressLint({ "HandlerLeak", "HandlerLeak" })
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			dialog = new LoadingDialog(this);
			break;
		case DIALOG_MSG:
			if (msgDialog == null) {
				msgDialog = new MessageDialog(this, this.strId);
			}
			dialog = msgDialog;
			break;
		case DIALOG_CONFIRM:
			dialog = new ConfirmDialog(this, this.strId, this.oklistener);
			break;
		case DIALOG_LOADING_INFO:
			MLog.i(TAG, "loading info dialog!");
			dialog = new LoadingDialog(this, this.loadingInfo);
			break;
		case DIALOG_INTRO:
			if (introDialog == null) {
				introDialog = new IntroDialog(this, this.bmid);
			}
			introDialog.setCancelable(true);
			dialog = introDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	View.OnClickListener oklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// removeDialog drops the cached instance, so the next DIALOG_CONFIRM is rebuilt with
			// the current strId.
			removeDialog(DIALOG_CONFIRM);
		}
	};
	
	public void onClick(View v) {
		
	}
	
	public void enableReceiver(){
		// The null guard stops a second registration; disableReceiver's guard stops a second
		// unregister, which Android rejects with IllegalArgumentException.
		if (this.receiver == null) {
			this.receiver = new MBroadcastReceiver();
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction(QUIT_INTENT);
			this.registerReceiver(receiver, intentfilter);
		}
	}
	
	public void setConfirmWin(){
		this.showConfirmWin = true;
	}
	
	public void doReceive(Intent intent){
		if(intent.getAction().equals(QUIT_INTENT)){ //当做事件分发
			// Unregistering here leaves receiver null, so the disableReceiver call in onDestroy
			// does nothing.
			disableReceiver();
			finish();
		}
	}
	
	public void disableReceiver(){
		if (this.receiver != null) {
			this.unregisterReceiver(this.receiver);
			this.receiver = null;
		}
	}
	
	private class MBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			BaseActivity.this.doReceive(intent);
		}
		
	}
	
}

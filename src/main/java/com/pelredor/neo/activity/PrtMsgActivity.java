/*
 * Runs a private message thread with the user whose id arrives as the "quid" extra. loadList
 * fetches sms/list pages into smsData, which PrtMsgAdapter renders. A refresh replaces the data
 * and a load-more appends to it, using the last entry's _id as the cursor. postSms sends the input
 * through sms/send when nothing is loaded, or through sms/reply with the first entry's _id, and
 * addOne puts the returned messages at the front. A face dialog posts picked faces back through
 * the handler, which appends them to the input.
 */
package com.pelredor.neo.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.PrtMsgAdapter;
import com.pelredor.neo.dialog.FaceDialog;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrtMsgActivity extends BaseActivity{
	private static final String TAG = "PrtMsgActivity";
	
	static final int DIALOG_LOADING = 0;
	/**
	 * Dialog id for FaceDialog; DIALOG_LOADING and any other id go to the superclass in
	 * onCreateDialog.
	 */
	private static final int DIALOG_FACE = 1001;
	
	TextView title;
	ListView chatList;
	EditText smsInput;
	
	List<JSONObject> smsData = new ArrayList<JSONObject>();
	PrtMsgAdapter adapter;
	
	String quid, mid;
	View headerview;
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_post_prtmsg);
		setView();
		processData(getIntent());
		// The handler is created after the first request starts but before any click can open the
		// face dialog, its only user here.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 300:
					// a face was picked in the face dialog
					String s = msg.obj.toString();
					validStrLength(s);
					removeDialog(DIALOG_FACE);
					break;
				}
			}
		};
	}

	/**
	 * The face is appended to the trimmed input only if the total stays within 800 characters. For
	 * example, 798 characters plus a 3-character face gives 801, so a toast appears and the input
	 * is left unchanged.
	 */
	private void validStrLength(String s) {
		String s1 = smsInput.getText().toString().trim()+s;
		if(s1.length()>800){
			Utils.getInstance().makeToast(R.string.feedback_words_exceeds_for_face);
		}else{
			smsInput.setText(s1);
			smsInput.setSelection(s1.length());
		}
	}

	private void setView() {
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.bar_title_sub).setVisibility(View.GONE);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.page_title_sms));
		smsInput = (EditText) findViewById(R.id.inputMsg);
		
		chatList = (ListView) findViewById(R.id.chatList);
		LayoutInflater inflater = LayoutInflater.from(this);
		headerview = inflater.inflate(R.layout.item_foot_load_more, null);
		chatList.addHeaderView(headerview);
		headerview.setOnClickListener(this);
		chatList.setDivider(null);
		chatList.setDividerHeight(10);
		adapter = new PrtMsgAdapter(this, smsData);
		chatList.setAdapter(adapter);
		
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_face).setOnClickListener(this);
	}

	private void processData(Intent intent) {
		Bundle b = intent.getExtras();
		// The intent must carry extras with "quid"; "mid" is stored only when present.
		quid = b.getString("quid");
		if(b.containsKey("mid"))
			mid = b.getString("mid");
		loadList(true);
		
	}

	private void loadList(final boolean isRefresh){
		RequestParams p = new RequestParams();
		p.put("toid", quid);
		p.put("isnew", "1");
		MLog.v(TAG, "toid="+quid);
		// A refresh sends no cursor. A load-more sends the _id of the last item in smsData.
		if(!isRefresh)
			try {
				p.put("lastId", getLastId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		Web.executeGet(Web.getBaseUrl()+"sms/list", p, new Web.CallBack() {
			
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				updateList(json, isRefresh);
			}
			
			// Failures are ignored, so the list keeps its current data.
			@Override
			public void onFail(String arg1) {
			}
		});
	}
	
	private void postSms(){
		// Empty input sends nothing and shows no dialog; input made only of spaces is still sent.
		if(smsInput.getText().toString().equals(""))
			return;
		showDialog(DIALOG_LOADING);
		String words = smsInput.getText().toString();
		words = Str.escapeChar(words);
		RequestParams p = new RequestParams();
		p.put("words", words);
		// With nothing loaded a new thread is started; otherwise the reply is tied to the _id of
		// the first item in smsData.
		if(smsData.size()==0)
		{
			p.put("toid", quid);
			Web.executePost(Web.getBaseUrl()+"sms/send", p, new Web.CallBack() {
				
				@Override
				public void setData(JSONObject json, AsyncHttpClient client) {
					try {
						addOne(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					removeDialog(DIALOG_LOADING);
				}
				
				@Override
				public void onFail(String arg1) {
					removeDialog(DIALOG_LOADING);
				}
			});
		}else{
			try {
				String lastId = getLatestId();
				MLog.v(TAG, "words="+words+" lastId="+lastId+" toid="+quid);
				// An empty id stops the send, closes the loading dialog and shows a toast.
				if(lastId.equals("")){
					removeDialog(DIALOG_LOADING);
					Utils.getInstance().makeToast(R.string.feedback_wrong_data_for_sms);
				}else{
					p.put("lastId", lastId);
					p.put("toid", quid);
					Web.executePost(Web.getBaseUrl()+"sms/reply", p, new Web.CallBack() {
						
						@Override
						public void setData(JSONObject json, AsyncHttpClient client) {
							try {
								addOne(json);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							removeDialog(DIALOG_LOADING);
						}
						
						@Override
						public void onFail(String arg1) {
							removeDialog(DIALOG_LOADING);
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addOne(JSONObject json) throws JSONException{
		smsInput.setText("");
		JSONArray jarr = json.getJSONArray("comments");
		int len = jarr.length();
		// Each returned item is inserted at index 0, so a response [a, b] puts b first, then a,
		// ahead of the earlier items.
		for(int i=0; i<len; i++){
			smsData.add(0, jarr.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
		int newlen = smsData.size();
		chatList.setSelection(newlen-1);
	}
	
	private void updateList(JSONObject json, boolean isRefresh){
		try{
			JSONArray jarr = json.getJSONArray("comments");
			int len = jarr.length();
			MLog.i(TAG, "LEN="+len);
			// The load-more header stays visible only when 25 or more items came back.
			if(len<25)
				headerview.setVisibility(View.GONE);
			else
				headerview.setVisibility(View.VISIBLE);
			
			// An empty page leaves smsData untouched. The toast tells a refresh with no chat yet
			// apart from a load-more with nothing further.
			if(len==0){
				if(isRefresh)
					Utils.getInstance().makeToast(R.string.feedback_no_chat_yet);
				else
					Utils.getInstance().makeToast(R.string.feedback_no_more_chat);
				return;
			}
			if(isRefresh)
				smsData.clear();
			for(int i=0; i<len; i++){
				smsData.add(jarr.getJSONObject(i));
			}
			adapter.notifyDataSetChanged();
			// ListView positions count the header as 0. After a load-more of 25 items position 25
			// is selected; after a refresh it is len-1.
			if(!isRefresh){
				chatList.setSelection(len);
			}else{
				chatList.setSelection(len-1);
			}
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * List.get throws IndexOutOfBoundsException here when smsData is empty.
	 */
	private String getLastId() throws JSONException{
		return smsData.get(smsData.size()-1).getString("_id");
	}
	
	/**
	 * Id of the first item, the one addOne last put at the front; a reply sends it as lastId.
	 */
	private String getLatestId() throws JSONException{
		return smsData.get(0).getString("_id");
	}
	
	@SuppressLint({ "HandlerLeak", "HandlerLeak" })
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_FACE:
			dialog = new FaceDialog(this, handler);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			postSms();
			break;
		case R.id.btn_face:
			showDialog(DIALOG_FACE);
			break;
		// A click on foot_root loads the next page with the cursor from getLastId.
		case R.id.foot_root:
			loadList(false);
			break;
		}
	}

}

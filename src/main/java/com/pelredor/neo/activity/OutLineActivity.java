/*
 * Shows the sentences of an essay that contain a chosen keyword pair. The essay comes from the
 * intent, is stripped of HTML and is cut into sentences. The "type" extra picks whether keyword
 * entries are fetched from the passage endpoint by tid or from the newsage endpoint by cid. The
 * entries fill listKey; the open entry's "word" and one item of its "list" form the pair, and
 * updateSub and updateSubData filter the sentences into subData for listCont. The footer sends the
 * matches and the pair to AttachActivity, and a long press copies one sentence.
 */
package com.pelredor.neo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.pelredor.neo.R;
import com.pelredor.neo.adapter.ReadKeyAdapter;
import com.pelredor.neo.adapter.ReadSubAdapter;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutLineActivity extends BaseEndActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "OutLineActivity";
	public static final int PELREDOR = 0;
	public static final int CONT = 1;
	/**
	 * Message code the handler turns into updateSub, with arg1 as the sub-keyword index and obj as
	 * its text.
	 */
	public static final int UPDATE = 4096;
	
	ListView listKey;
	ListView listCont;
	ReadKeyAdapter adapter;
	ReadSubAdapter sAdapter;
	View footView;
	TextView tv_contTitle;
	
	String url;
	String cid;
	String tid;
	String essay;
	String[] sentenses;
	JSONObject[] jobjs;
	int type;
	/**
	 * Index into the open entry's "list" last chosen by updateSub; copyText uses it to build the
	 * tag.
	 */
	int subId;
	ArrayList<String> subData = new ArrayList<String>();
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE:
				updateSub(msg.arg1, msg.obj.toString());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_outline);
		// The intent must carry extras; getExtras returns null otherwise and the next line fails.
		Bundle b = getIntent().getExtras();
		essay = b.getString("essay");
		essay = Str.removeHtml(essay);
		type = b.getInt("type");
		if(type ==  CONT){
			url = b.getString("url");
			cid = b.getString("cid");
		}else{
			tid = b.getString("tid");
		}
		
		// split the essay into sentences on full-width punctuation and line breaks
		String essay1 = essay.replaceAll("！", "。");
		String essay2 = essay1.replaceAll("？", "。");
		String essay3 = essay2.replaceAll("\n", "。");
		String essay4 = essay3.replaceAll("\r", "。");
		String essay5 = essay4;
		// Example: "A！B？C\nD" becomes "A。B。C。D" and splits into A, B, C and D. split drops
		// trailing empty pieces, but a "\r\n" pair leaves an empty entry between its two halves.
		sentenses = essay5.split("。");
		
		if(type == PELREDOR){
			pocessPelredorData();
		}else{
			pocessContData();
		}
		
		setView();
	}

	private void pocessPelredorData() {
		RequestParams p = new RequestParams();
		p.put("tid", tid);
		MLog.v(TAG, "tid="+tid);
		showDialog(0);
		Web.executeGet(Web.getBaseCloudUrl()+"passage", p, new Web.CallBack() {
			
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				try {
					JSONArray jarr = json.getJSONArray("passage");
					int len = jarr.length();
					// At most 12 keyword entries are kept; only the first starts open, with its
					// current sub-keyword index at 0.
					if(len > 12) len = 12;
					jobjs = new JSONObject[len];
					for(int i=0; i<len; i++){
						JSONObject j = jarr.getJSONObject(i);
						j.put("isOpen", i==0);
						if(i==0)
							j.put("current", 0);
						jobjs[i] = j;
					}
					// The adapter is rebuilt on each response. Its current index picks the entry
					// whose "word" and first "list" item become the initial pair.
					adapter = new ReadKeyAdapter(OutLineActivity.this, jobjs, handler);
					setKeyList();
					if(len == 0) return;
					// Expects at least one passage entry with a non-empty "list". An empty array
					// returns above with no sentences shown.
					updateSub(0, jobjs[adapter.current].getJSONArray("list").getString(0));
					updateSubData(jobjs[adapter.current].getString("word"),  jobjs[adapter.current].getJSONArray("list").getString(0));
					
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
	
	private void pocessContData() {
		RequestParams p = new RequestParams();
		p.put("cid", cid);
		MLog.v(TAG, "cid="+cid);
		showDialog(0);
		Web.executeGet(Web.getBaseCloudUrl()+"newsage", p, new Web.CallBack() {
			
			@Override
			public void setData(JSONObject json, AsyncHttpClient client) {
				removeDialog(0);
				try {
					JSONArray jarr = json.getJSONArray("passage");
					int len = jarr.length();
					if(len > 12) len = 12;
					jobjs = new JSONObject[len];
					for(int i=0; i<len; i++){
						JSONObject j = jarr.getJSONObject(i);
						j.put("isOpen", i==0);
						if(i==0)
							j.put("current", 0);
						jobjs[i] = j;
					}
					adapter = new ReadKeyAdapter(OutLineActivity.this, jobjs, handler);
					setKeyList();
					if(len == 0) return;
					updateSub(0, jobjs[adapter.current].getJSONArray("list").getString(0));
					updateSubData(jobjs[adapter.current].getString("word"),  jobjs[adapter.current].getJSONArray("list").getString(0));
					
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
	
	private void setView(){
		findViewById(R.id.btn_right_text).setVisibility(View.GONE);
		findViewById(R.id.btn_right1).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.bar_title);
		tv_title.setText(getString(R.string.page_title_fast_read));
		TextView tv_bar_sub = (TextView) findViewById(R.id.bar_title_sub);
		tv_bar_sub.setVisibility(View.GONE);
		
		listKey = (ListView) findViewById(R.id.list_keys);
		listKey.setOnItemClickListener(this);
		
		listCont = (ListView) findViewById(R.id.list_cont);
		listCont.setOnItemLongClickListener(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The footer reuses the load-more layout with a copy-text label. It follows the sentence
		// rows, so its list position equals subData.size().
		footView = inflater.inflate(R.layout.item_foot_load_more, null);
		TextView loadMore = (TextView) footView.findViewById(R.id.loadMore);
		loadMore.setText(R.string.btn_copy_text);
		listCont.addFooterView(footView);
		footView.setOnClickListener(this);
		
		tv_contTitle = (TextView) findViewById(R.id.tv_cont_title);
	}
	
	/**
	 * Called only after a response callback has built the adapter; until then listKey has no
	 * adapter.
	 */
	private void setKeyList(){
		listKey.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.foot_root:
			copyText();
			break;
		}
	}
	
	private void copyText(){
		try {
			// Each matched sentence is followed by a blank line. The tag joins the open entry's
			// word and the sub-keyword at subId with a comma: word "x", list ["a","b"] and subId 1
			// give "x,b".
			String reason = "";
			int len = subData.size();
			for(int i=0; i<len; i++){
				reason = reason+ subData.get(i)+"\n\n";
			}
			String tag = jobjs[adapter.current].getString("word")+","+jobjs[adapter.current].getJSONArray("list").getString(subId);
			Intent intent = new Intent(OutLineActivity.this, AttachActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("fromReadHelper", true);
			// cid is passed only for CONT; a PELREDOR screen sends just the flag, the reason and
			// the tag.
			if(type == CONT){
				b.putString("cid", cid);
			}
			b.putString("reason", reason);
			b.putString("tag", tag);
			intent.putExtras(b);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int len = jobjs.length;
		try {
			// Clicking the entry that is already open does nothing. Otherwise every entry is
			// closed, the clicked one is opened with its sub-keyword index reset to 0, and the
			// sentences are filtered again with its first list item.
			if(position==adapter.current)
				return;
			for(int i=0; i<len; i++){
				jobjs[i].put("isOpen", false);
			}
			adapter.current = position;

			jobjs[position].put("isOpen", true);
			jobjs[position].put("current", 0);
			adapter.notifyDataSetChanged();
			updateSub(0, jobjs[adapter.current].getJSONArray("list").getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	private void updateSubData(String key1, String key2){
		// A sentence matches only when it holds both keys, compared case-insensitively. Matches
		// are numbered from 1 and get back the "。" that split removed. Example: sentences "Big
		// dog" and "cat" with keys "dog" and "big" give only "1) Big dog。".
		int len = sentenses.length;
		subData.clear();
		int k=0;
		for(int i=0; i<len; i++){
			MLog.v(TAG, "i="+i+" key1="+key1+" key2="+key2+" --"+sentenses[i]);
			String tempSen = sentenses[i].toLowerCase();
			String tempKey1 = key1.toLowerCase();
			String tempKey2 = key2.toLowerCase();
			if(tempSen.contains(tempKey1)&&tempSen.contains(tempKey2)){
				k++;
				subData.add(k+") "+sentenses[i]+"。");
			}
			
		}
		// subData is refilled in place. After the first call only the highlighted words change,
		// and the list is invalidated.
		if(sAdapter==null){
			 sAdapter = new ReadSubAdapter(OutLineActivity.this, subData, new String[]{key1, key2});
			listCont.setAdapter(sAdapter);
		}else{
			sAdapter.setMatchWords(new String[]{key1, key2});
			sAdapter.notifyDataSetInvalidated();
		}
	}
	
	private void updateSub(int pos, String str){
		try {
			// Records the chosen index both in subId and in the open entry's "current", then
			// refreshes the keyword list. It sets the title to word + sub-keyword before filtering
			// the sentences again.
			subId = pos;
			jobjs[adapter.current].put("current", pos);
			adapter.notifyDataSetChanged();
			tv_contTitle.setText(jobjs[adapter.current].getString("word")+" + "+str);
			updateSubData(jobjs[adapter.current].getString("word"), str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		// Positions start with the sentences; the copy footer sits after them and copies nothing
		// here.
		if (position >= subData.size())
			return false;
		// Returning false leaves the long press unconsumed after the copy.
		clip.setText(subData.get(position));
		Utils.getInstance().makeToast(R.string.feedback_copy_sentense_text);
		return false;
	}

}

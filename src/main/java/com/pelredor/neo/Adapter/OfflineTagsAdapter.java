/*
 * Binds rows from a cursor of locally saved tags, reading the tags, cont, priv, time and _id
 * columns for each row. Taps on a row's delete, upload and edit buttons are passed to the Handler
 * given to the constructor, with what set to DEL, UPLOAD or EDIT and obj set to the row's _id.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.SwipeListView;

import java.util.Date;

public class OfflineTagsAdapter extends CursorAdapter implements View.OnClickListener{
	
	/**
	 * Values of Message.what sent to the handler; the receiver must use the same codes.
	 */
	public static final int DEL = 0;
	public static final int UPLOAD = 1;
	public static final int EDIT = 2;
	
	SwipeListView slv;
	Context ctx;
	Handler handler;
	LayoutInflater inflater;
	DBManager db;
	
	public OfflineTagsAdapter(Context context, Cursor c, int flags,Handler handler) {
		super(context, c, flags);
		ctx = context;
		this.handler = handler;
		inflater = LayoutInflater.from(ctx);
		MyApp app = (MyApp)context.getApplicationContext();
		db = DBManager.getInstance(app);
	}
	
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup vg) {
		return inflater.inflate(R.layout.item_offline_tags, null);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		TextView tv_tags = (TextView)v.findViewById(R.id.tv_tags);
		TextView tv_cont = (TextView)v.findViewById(R.id.tv_cont);
		TextView tv_locker = (TextView)v.findViewById(R.id.tv_locker);
		TextView tv_time = (TextView)v.findViewById(R.id.tv_time);
		TextView tv_del = (TextView)v.findViewById(R.id.tv_del);
		TextView tv_upload = (TextView)v.findViewById(R.id.tv_upload);
		TextView tv_edit = (TextView)v.findViewById(R.id.tv_edit);

		// getCursor() and c are the same cursor here, already moved to this row by CursorAdapter
		// before bindView.
		tv_tags.setText(getCursor().getString(getCursor().getColumnIndex("tags")));
		// Content is stripped of HTML and then of the "&nbsp;" entity so it displays as plain
		// text.
		tv_cont.setText(Util.removeHtml(getCursor().getString(getCursor().getColumnIndex("cont")))
				.replaceAll("&nbsp;", " "));
		
		// The icon font is loaded from assets on every bind instead of being cached.
		Typeface tf = Typeface.createFromAsset(context.getAssets(),"fonts/tagicon.ttf");
		tv_locker.setTypeface(tf);
		// priv 0 shows the lock icon; any other value shows nothing.
		tv_locker.setText(getCursor().getInt(getCursor().getColumnIndex("priv")) == 0 ? ctx.getString(R.string.icon_locked) : "");
		tv_del.setTypeface(tf);
		tv_edit.setTypeface(tf);
		tv_upload.setTypeface(tf);

		// The _id is boxed as a Long in each button's tag and becomes msg.obj in onClick.
		long _id = c.getLong(c.getColumnIndex("_id"));
		tv_del.setTag(_id);
		tv_edit.setTag(_id);
		tv_upload.setTag(_id);
		tv_del.setOnClickListener(this);
		tv_edit.setOnClickListener(this);
		tv_upload.setOnClickListener(this);
		
		long time = getCursor().getLong(getCursor().getColumnIndex("time"));
		Date d = new Date(time);
		String[] weekdays = ctx.getResources().getStringArray(R.array.weekdays);
		// 月份不足两位时补 0
		tv_time.setText((d.getMonth() > 8 ? "" : "0") + (d.getMonth() + 1) + "/" + d.getDate() + "\n" + weekdays[d.getDay()]);
	}

	@Override
	public void onClick(View v) {
		// A Message is obtained first but sent only for the three button ids handled below.
		Message msg = handler.obtainMessage();
		switch(v.getId()){
			case R.id.tv_del:{
				msg.what = DEL;
				msg.obj = v.getTag();
				handler.sendMessage(msg);
				break;
			}
			case R.id.tv_upload:{
				msg.what = UPLOAD;
				msg.obj = v.getTag();
				handler.sendMessage(msg);
				break;
			}
			case R.id.tv_edit:{
				msg.what = EDIT;
				msg.obj = v.getTag();
				handler.sendMessage(msg);
				break;
			}
		}
	}

}

/*
 * Shows a list of Sms records as rows of the item_sms layout, each with the other party's nick,
 * time, message text and round avatar. The row background depends on the record's flag. Tapping
 * the avatar opens UserActivity for that user. Tapping anywhere else on the row opens
 * PrtMsgActivity for the conversation. Rows come from the adapter's own dataArr, which callers
 * fill with addItem, removeItem and clear. These methods do not notify the list, so callers must
 * call notifyDataSetChanged afterwards.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelredor.neo.activity.PrtMsgActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.UserActivity;
import com.pelredor.neo.model.Sms;
import com.pelredor.neo.round.RoundedImageView;
import com.pelredor.neo.utils.ImgUrlManager;

import java.util.ArrayList;

public class SmsAdapter extends ArrayAdapter<Sms> implements View.OnClickListener{
	/**
	 * Two row backgrounds: index 0 is used when the flag equals 2, and index 1 for every other
	 * flag value.
	 */
	private int[] bgColor = new int[2];
	
	private ArrayList<Sms> dataArr = new ArrayList<Sms>();
	private ImageLoader imgLoader;
	private Typeface tf;
	
	public ArrayList<Sms> getDataArr() { return this.dataArr; }
	/**
	 * Returns the sid of the last element in dataArr, or an empty string when the list has no
	 * rows.
	 */
	public String getLastId(){ 
		return dataArr.size()>0?dataArr.get(dataArr.size()-1).getSid() : "";
	}
	public void addItem(Sms sms){ dataArr.add(sms); }
	public void removeItem(int index){ dataArr.remove(index); }
	public void clear(){ dataArr.clear(); }
	
	public SmsAdapter(Context context) {
		super(context, 0);
		MyApp myApp = (MyApp)getContext().getApplicationContext();
        // All adapters share the app's Volley request queue and image cache.
        imgLoader = new ImageLoader(myApp.imgQueue, myApp.imageCache);
        tf = ((MyApp)context.getApplicationContext()).getTypeface();
        bgColor[0]=context.getResources().getColor(R.color.tagreen41);
		bgColor[1]=context.getResources().getColor(R.color.tagreenx1);
	}
	
	/**
	 * Count and items come from dataArr, not from the superclass list, which stays empty because
	 * the constructor passes no objects.
	 */
	@Override
	public int getCount() { return dataArr.size(); }

	@Override
	public Sms getItem(int position) { return dataArr.get(position); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflation, avatar styling and listener wiring happen only when there is no recycled row.
		// A recycled row keeps them and only gets its data rebound below.
		if(convertView==null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sms, null);
			
			viewHolder.avatar = (RoundedImageView)convertView.findViewById(R.id.sms_avatar);
			viewHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.avatar.setOval(true);
			viewHolder.avatar.setBorderWidth(2);
			viewHolder.avatar.setBorderColor(Color.DKGRAY);
			viewHolder.nn = (TextView)convertView.findViewById(R.id.sms_nn);
			viewHolder.time = (TextView)convertView.findViewById(R.id.sms_time);
			viewHolder.words = (TextView)convertView.findViewById(R.id.sms_words);
			viewHolder.avatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setErrorImageResId(R.drawable.avatar_default);
			
			// One listener serves both the row and the avatar. onClick tells them apart by view
			// id.
			convertView.setOnClickListener(SmsAdapter.this);
			viewHolder.avatar.setOnClickListener(SmsAdapter.this);
			TextView iconarrow = (TextView)convertView.findViewById(R.id.icon_arrow);
			iconarrow.setTypeface(tf);
			
			// The holder is the row's tag, and onClick reads it back for row taps.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Sms sms = getItem(position);
		// The target id is copied into the holder because a row tap only receives the view, not
		// the position.
		viewHolder.toid = sms.getToId();
		
		viewHolder.nn.setText(sms.getToNick());
		viewHolder.time.setText(sms.getTime());
		viewHolder.words.setText(sms.getWords());
		// The position is rebound on every call, so a recycled avatar opens the user now shown in
		// that row.
		viewHolder.avatar.setTag(position);
		
		// Example: flag 2 gives the tagreen41 color, and flag 0 or 1 gives tagreenx1. Both
		// branches set a color, so a recycled row never keeps the old one.
		if(sms.getFlag() == 2){
			convertView.setBackgroundColor(bgColor[0]);
		}else{
			convertView.setBackgroundColor(bgColor[1]);
		}
		
		String avatarUrl = ImgUrlManager.getInstance(getContext()).getUrl(sms.getToAvatar(), 2);
		viewHolder.avatar.setImageUrl(avatarUrl, imgLoader);
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// An avatar tap carries its position as an Integer tag, set in getView.
		if(v.getId() == R.id.sms_avatar){
			int pos = (Integer)v.getTag();
			Sms sms = getItem(pos);
			Intent it = new Intent();
			it.setClass(getContext(), UserActivity.class);
			Bundle b = new Bundle();
			b.putString("nn", sms.getToNick());
			b.putString("uid", sms.getToId());
			it.putExtras(b);
			getContext().startActivity(it);
		}else{
			Intent it = new Intent();
			it.setClass(getContext(), PrtMsgActivity.class);
			Bundle b = new Bundle();
			// Any tap other than the avatar comes from the row, whose tag is the ViewHolder. The
			// nick is read from the displayed text rather than from the model.
			ViewHolder viewHolder = (ViewHolder)v.getTag();
			b.putString("quid", viewHolder.toid);
			b.putString("nn", viewHolder.nn.getText().toString());
			it.putExtras(b);
			it.putExtra("sbhide", false);
			getContext().startActivity(it);
		}
		
	}

	static class ViewHolder{
		RoundedImageView avatar;
		TextView nn;
		TextView time;
		TextView words;
		
		String toid;
	}
}

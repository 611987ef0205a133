/*
 * Backs a comment list of Cms items held in dataArr. getView fills each row with the sender nick,
 * the time, and text carrying face images and @-mention links; it shows the sender avatar and, for
 * type 2, a second avatar from getToAvatar. The adapter is the click listener for the avatar, the
 * reply icon and the row itself. The avatar opens UserActivity, the reply icon calls OnDeleteClick
 * for the user's own comments and OnCmsClick for others', and a row click calls OnCmsClick with
 * that row's sender. Positions reach onClick through view tags refreshed on every bind.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.UserActivity;
import com.pelredor.neo.model.Cms;
import com.pelredor.neo.round.RoundedImageView;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.utils.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmsAdapter extends ArrayAdapter<Cms> implements View.OnClickListener{

	private ArrayList<Cms> dataArr = new ArrayList<Cms>();
	private ImageLoader imgLoader;
	/**
	 * Receives the delete and reply callbacks; it is called without a null check, so the
	 * constructor must be given a non-null listener.
	 */
	private OnCmsClickListener listener;
	private String uid;
	private Typeface tf;	// font for icons

	public ArrayList<Cms> getDataArr() {
		return dataArr;
	}
	
	/**
	 * Returns the id of the element at the end of the list, or "" when the list is empty.
	 */
	public String getLastId(){
		return (dataArr.size() > 0) ? dataArr.get(dataArr.size()-1).getCid() : "";
	}

	/**
	 * get the Last cms.
	 * @return last existed cms, or null if there is none
	 */
	public Cms getLastCms(){
		return (dataArr.size() > 0) ? dataArr.get(dataArr.size()-1) : null;
	}
    /**
     * Appends at the end; the indexed overload inserts at that position and shifts later items.
     * Neither overload, nor removeItem, notifies observers.
     */
    public void addItem(Cms cms) {
    	dataArr.add(cms);
    }
    
    public void addItem(int index, Cms cms) {
    	dataArr.add(index, cms);
    }
    
    public void removeItem(int index) {
    	dataArr.remove(index);
    }
    
    /**
     * Removes only the first comment whose id matches, ignoring case. The break is required
     * because removing during a for-each loop would throw on the next iteration. Observers are
     * notified even when no comment matched.
     */
    public void removeItemById(String id){
    	for (Cms cms : dataArr){
    		if (cms.getCid() != null && cms.getCid().equalsIgnoreCase(id)){
    			dataArr.remove(cms);
    			break;
    		}
    	}
    	notifyDataSetChanged();
    }

	@Override
	public void clear() {
		dataArr.clear();
	}

	public CmsAdapter(Context context, OnCmsClickListener listener){
		super(context, 0);
		MyApp myApp = (MyApp)this.getContext().getApplicationContext();
		// All adapter instances share the app's Volley request queue and image cache.
		imgLoader = new ImageLoader(myApp.imgQueue, myApp.imageCache);
		this.listener = listener;
		uid = myApp.getStr(R.string.key_user_uid);
		tf = myApp.getTypeface();
	}

	@Override
	public int getCount() {
		return dataArr.size();
	}

	@Override
	public Cms getItem(int position) {
		return dataArr.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// build item view
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.item_cms, null);
			viewHolder.avatar = (RoundedImageView)convertView.findViewById(R.id.cms_avatar);
			viewHolder.avatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.avatar.setOval(true);
			viewHolder.avatar.setBorderWidth(2);
			viewHolder.avatar.setBorderColor(Color.DKGRAY);
			
			viewHolder.toavatar = (RoundedImageView)convertView.findViewById(R.id.cms_toavatar);
			viewHolder.toavatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.toavatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.toavatar.setOval(true);
			viewHolder.toavatar.setBorderWidth(2);
			viewHolder.toavatar.setBorderColor(Color.DKGRAY);
			viewHolder.toavatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.toavatar.setErrorImageResId(R.drawable.avatar_default);
			
			viewHolder.nn = (TextView)convertView.findViewById(R.id.cms_nn);
			viewHolder.time = (TextView)convertView.findViewById(R.id.cms_time);
			viewHolder.words = (TextView)convertView.findViewById(R.id.cms_words);
			// LinkMovementMethod lets the AtSpan links in the text receive taps.
			viewHolder.words.setMovementMethod(LinkMovementMethod.getInstance());
			
			viewHolder.avatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setErrorImageResId(R.drawable.avatar_default);
			
			viewHolder.reply = (TextView)convertView.findViewById(R.id.cms_reply);
			viewHolder.reply.setTypeface(tf);
			
			// All three views share this adapter as their listener; onClick tells them apart by
			// view id.
			viewHolder.avatar.setOnClickListener(this);
			viewHolder.reply.setOnClickListener(this);
			convertView.setOnClickListener(this);
			
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		Cms cms = getItem(position);
		viewHolder.nn.setText(cms.getFrNick());
		viewHolder.time.setText(cms.getTime());
		viewHolder.words.setText(this.textToface(cms.getCont(), cms.getAtList(), viewHolder.words.getLineHeight()));
		

		// Tags are reset on every bind, so a recycled view always reports the position of the
		// comment it currently shows.
		viewHolder.avatar.setTag(Integer.valueOf(position));
		viewHolder.reply.setTag(Integer.valueOf(position));
		// The sender id is kept in the holder because a row click reads the sender from the
		// holder, not from a position.
		viewHolder.frid = cms.getFrId();
		String avatarUrl = cms.getFrAvatar();
		
		viewHolder.avatar.setImageUrl(ImgUrlManager.getInstance(this.getContext()).getUrl(avatarUrl, 2), imgLoader);
		// The icon shown here and the action in onClick use the same test. A comment without a cid
		// has no icon; the current user's own comment shows delete, and any other comment shows
		// reply.
		if (cms.getCid() != null ){
			viewHolder.reply.setVisibility(View.VISIBLE);
			if (cms.getFrId().equalsIgnoreCase(uid))
				viewHolder.reply.setText(R.string.icon_delete);
			else
				viewHolder.reply.setText(R.string.icon_reply);
		} else {
			viewHolder.reply.setVisibility(View.GONE);
		}
		
		// if type == 2, show other to_avatar
		if (cms.getType() == 2){
			viewHolder.toavatar.setVisibility(View.VISIBLE);
			viewHolder.toavatar.setImageUrl(ImgUrlManager.getInstance(this.getContext())
					.getUrl(cms.getToAvatar(), 2), imgLoader);
		} else {
			viewHolder.toavatar.setVisibility(View.GONE);
		}

		return convertView;
	}

	public interface OnCmsClickListener{
		public void OnDeleteClick(String cid);
		public void OnCmsClick(String uid, String nn);
	}
	static class ViewHolder{
		RoundedImageView avatar;
		RoundedImageView toavatar;
		TextView nn;
		TextView words;
		TextView time;
		TextView reply;
		String frid;
	}

	
	public SpannableStringBuilder textToface(String txt, ArrayList<String> atlist, int size) {
		SpannableStringBuilder spannable = new SpannableStringBuilder(txt);

		// convert String to Emoji icon
		Pattern pattern = Pattern.compile("\\[.*?(m|f)\\]");
		Matcher m = pattern.matcher(txt);

		while (m.find()) {
			String face = Util.faceMap.get(m.group());
			// plain text that only looks like a face code
			if (face == null)
				continue;
			int resId = this.getContext().getResources().getIdentifier(face
					.replace(".png", ""), "drawable", this.getContext().getPackageName());

			Drawable drawable = this.getContext().getResources().getDrawable(resId);
			drawable.setBounds(0, 0, (size > 0) ? size: 32, (size > 0) ? size: 32);

			// ALIGN_BOTTOM aligns each face with the bottom of the line rather than with the text
			// baseline.
			ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			spannable.setSpan(span,m.start(),m.end(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		// convert at (@) to links
		if (atlist != null && !atlist.isEmpty()) {
			for (String nn : atlist) {
				// Only the first occurrence is linked, and a nick listed twice gets a second span
				// over that same range.
				int start = txt.indexOf("@" + nn);
				if (start < 0){
					start = spannable.length();
					spannable.append("@" + nn);
				}
				AtSpan atspan = new AtSpan(nn);
				// The span length is nn.length() + 1 so that it covers the "@" as well.
				spannable.setSpan(atspan, start, start + nn.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
		return spannable;
	}

	@Override
	public void onClick(View v) {
		// An avatar tap opens UserActivity for the comment's sender, passing both "nn" and "uid".
		if (v.getId() == R.id.cms_avatar){
			Intent it = new Intent();
			it.setClass(this.getContext(), UserActivity.class);
			Bundle b = new Bundle();
			int position = (Integer)v.getTag();
			Cms cms = getItem(position);
			b.putString("nn", cms.getFrNick());
			b.putString("uid", cms.getFrId());
			it.putExtras(b);
			
			this.getContext().startActivity(it);
		} else
		if (v.getId() == R.id.cms_reply){
			// A comment without a cid gets no callback here, in line with the reply icon being
			// hidden for it.
			int position = (Integer)v.getTag();
			Cms cms = getItem(position);
			if (cms.getCid() != null){
				if (cms.getFrId().equalsIgnoreCase(uid))
					listener.OnDeleteClick(cms.getCid());
				else
					listener.OnCmsClick(cms.getFrId(), cms.getFrNick());
			}
		} else {
			// A row tap carries the ViewHolder as its tag, not a position, so the sender comes
			// from frid and the nick from the text currently displayed.
			ViewHolder viewHolder = (ViewHolder)v.getTag();
			if (viewHolder != null){
				listener.OnCmsClick(viewHolder.frid, viewHolder.nn.getText().toString());
			}
		}
	}
	
	/**
	 * A mention link opens UserActivity with only the "nn" extra, unlike the avatar tap, which
	 * also passes "uid".
	 */
	public class AtSpan extends ClickableSpan{
		String nn;

		public AtSpan(String nn){
			this.nn = nn;
		}
		@Override
		public void onClick(View v) {
			Intent it = new Intent();
			it.setClass(CmsAdapter.this.getContext(), UserActivity.class);
			Bundle b = new Bundle();
			b.putString("nn", nn);
			it.putExtras(b);
			CmsAdapter.this.getContext().startActivity(it);
		}
	}

}

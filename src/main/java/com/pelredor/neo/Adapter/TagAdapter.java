/*
 * Shows Tag records as rows of the item_tag layout: title, content, time, author nick and avatar,
 * comment count, an optional image, and forward and comment indicator icons. When a record has a
 * non-empty rsn list, that list is displayed and the content is converted from HTML to plain text
 * before highlighting. Tapping a row opens ConversationActivity with the record's tid, plus the
 * current search word when one is set. Rows live in dataArr. addItem, removeItem and clear change
 * it without notifying the list, so callers must call notifyDataSetChanged.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.model.Tag;
import com.pelredor.neo.round.RoundedImageView;
import com.pelredor.neo.utils.ImgUrlManager;
import com.pelredor.neo.utils.Util;

import java.util.ArrayList;

public class TagAdapter extends ArrayAdapter<Tag> implements View.OnClickListener{
	
	/**
	 * Public flag that this class neither reads nor writes. Its meaning is up to the code that
	 * holds the adapter.
	 */
	public boolean isLoading;
	/**
	 * When non-null, this value is sent as the "search" extra on row taps. When null, the extra is
	 * left out entirely.
	 */
	private String searchword;
	private ArrayList<Tag> dataArr = new ArrayList<Tag>();
	
	public String getSearchword() { 
		return searchword; 
	}

	public void setSearchword(String searchword) {
		this.searchword = searchword;
	}

	public ArrayList<Tag> getDataArr() { return dataArr; }
	
	/**
	 * Returns the tid of the last element, or an empty string when dataArr is empty.
	 */
	public String getLastId(){ 
		return dataArr.size()>0?dataArr.get(dataArr.size()-1).getTid() : "";
	}
	
	public void addItem(Tag tag){ dataArr.add(tag); }
	public void removeItem(int index){ dataArr.remove(index); }
	public void clear(){ dataArr.clear(); }
	
	private ImageLoader imgLoader;
	private Typeface tf;
	private Drawable avatar;

	public TagAdapter(Context context) {
		super(context, 0);
		MyApp myApp = (MyApp)getContext().getApplicationContext();
		tf = myApp.getTypeface();
        imgLoader = new ImageLoader(myApp.imgQueue, myApp.imageCache);
        avatar = context.getResources().getDrawable(R.drawable.avatar_default);
	}

	/**
	 * Count and items come from dataArr rather than the superclass list, which the constructor
	 * leaves empty.
	 */
	@Override
	public int getCount() { return dataArr.size(); }

	@Override
	public Tag getItem(int position) { return dataArr.get(position); }
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// Views are looked up and the icon typeface applied only when a new row is inflated.
		// Recycled rows reuse the holder from their tag.
		if(convertView==null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_tag, null);
			viewHolder.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
			viewHolder.tv_cont = (TextView)convertView.findViewById(R.id.tv_cont);
			viewHolder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			viewHolder.imgs = (NetworkImageView)convertView.findViewById(R.id.imgs);
			
			viewHolder.ic_fwd = (TextView)convertView.findViewById(R.id.icon_fwd);
			viewHolder.ic_cms = (TextView)convertView.findViewById(R.id.icon_cms);
			// The shared icon typeface makes these text views render glyphs. It stays on the view,
			// so it is set only once per row.
			viewHolder.ic_fwd.setTypeface(tf);
			viewHolder.ic_cms.setTypeface(tf);
			TextView ic_cmtco = (TextView)convertView.findViewById(R.id.icon_comment);
			ic_cmtco.setTypeface(tf);
			TextView arrowcenter = (TextView)convertView.findViewById(R.id.arrowcenter);
			arrowcenter.setTypeface(tf);
			
			viewHolder.avatar = (RoundedImageView)convertView.findViewById(R.id.avatar);
			viewHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.avatar.setOval(true);
			viewHolder.avatar.setBorderWidth(2);
			viewHolder.avatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setErrorImageResId(R.drawable.avatar_default);
			
			viewHolder.tv_nn = (TextView)convertView.findViewById(R.id.tv_nn);
			viewHolder.tv_rsn = (TextView)convertView.findViewById(R.id.tv_rsn);
			
			viewHolder.comment = (TextView)convertView.findViewById(R.id.tv_comment);
			
			convertView.requestLayout();
			// Only the row itself gets the listener, so every onClick receives a view whose tag is
			// a ViewHolder.
			convertView.setOnClickListener(this);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Tag tag = getItem(position);
		
		// The tid is kept in the holder because onClick only receives the tapped view.
		viewHolder.tid = tag.getTid();
		viewHolder.tv_time.setText(tag.getTime());
		viewHolder.tv_nn.setText(tag.getAuthNick());
		// Concatenating with an empty string yields a String. This makes setText show the value as
		// text, so a numeric count is never taken as a resource id.
		viewHolder.comment.setText(""+tag.getCms());
		
		// A null URL hides the image view. Visibility is set in both branches because a recycled
		// row may come in showing or hiding it.
		String imgUrl = ImgUrlManager.getInstance(getContext()).getUrl(tag.getImgURL(), 4);
		if(imgUrl==null){
			viewHolder.imgs.setVisibility(android.view.View.GONE);
		}else{
			viewHolder.imgs.setVisibility(android.view.View.VISIBLE);
			viewHolder.imgs.setImageUrl(imgUrl, imgLoader);
		}
		
		String avatarUrl = ImgUrlManager.getInstance(getContext()).getUrl(tag.getAuthAvatar(), 2);
		viewHolder.avatar.setImageUrl(avatarUrl, imgLoader);
		// The border color is reset on each bind, which overrides any value a recycled view held.
		viewHolder.avatar.setBorderColor(Color.TRANSPARENT);
		
		ArrayList<String> rsn = tag.getRsn();
        // With no rsn entries, the reason line is hidden and the content is shown raw, while the
        // title still goes through highlightText. With entries, the line shows the list's
        // toString, for example "[a, b]", and the HTML content is flattened before highlighting.
        if(rsn==null||rsn.size()==0){
        	viewHolder.tv_rsn.setVisibility(android.view.View.GONE);
        	viewHolder.tv_title.setText(Util.highLightText(tag.getTag(), rsn));
        	viewHolder.tv_cont.setText(tag.getCont());
        }else{
        	viewHolder.tv_rsn.setVisibility(android.view.View.VISIBLE);
        	viewHolder.tv_rsn.setText(rsn.toString());
        	viewHolder.tv_title.setText(Util.highLightText(tag.getTag(), rsn));
        	viewHolder.tv_cont.setText(Util.highLightCont(Html.fromHtml(tag.getCont()).toString(), rsn));
        }
        
        // Each icon's visibility is set both ways on every bind, so recycled rows never keep the
        // previous record's state.
        viewHolder.ic_fwd.setVisibility(tag.isFwd()?android.view.View.VISIBLE:android.view.View.GONE);
        viewHolder.ic_cms.setVisibility(tag.isCms()?android.view.View.VISIBLE:android.view.View.GONE);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		it.setClass(getContext(), ConversationActivity.class);
		Bundle b = new Bundle();
		b.putString("tid", ((ViewHolder)v.getTag()).tid);
		if(searchword != null){
			b.putString("search", searchword);
		}
		it.putExtras(b);
		getContext().startActivity(it);
	}
	

	static class ViewHolder{
		TextView tv_title;
		TextView tv_cont;
		TextView tv_time;
		NetworkImageView imgs;
		
		TextView ic_fwd;
		TextView ic_cms;
		
		RoundedImageView avatar;
		TextView tv_nn;
		
		TextView tv_rsn;
		
		TextView comment;
		
		String tid;
	}
}

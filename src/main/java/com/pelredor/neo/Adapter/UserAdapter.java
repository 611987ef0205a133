/*
 * Shows User records as rows of the item_user layout: nick, a tags line, a round avatar and a
 * heart glyph for follow state. When the second constructor enables inner clicks, a row tap opens
 * UserActivity. With inner clicks enabled, a heart tap flips the glyph and calls favUser. favUser
 * posts a follow or unfollow request and, on success, updates the user, the list and the stored
 * follows count. The public isLoading flag keeps a second heart tap from starting another request
 * while one is pending. isMy decides whether the heart is shown at all.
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
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.UserActivity;
import com.pelredor.neo.model.User;
import com.pelredor.neo.round.RoundedImageView;
import com.pelredor.neo.utils.ImgUrlManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UserAdapter extends ArrayAdapter<User> implements View.OnClickListener{
	/**
	 * When true, the heart shows the follow state. When false, getView hides the heart.
	 */
	public boolean isMy = true;
	/**
	 * Set by favUser when a request starts and cleared in both callbacks. While it is set, heart
	 * taps are ignored.
	 */
	public boolean isLoading;
	
	private ArrayList<User> dataArr = new ArrayList<User>();
	private ImageLoader imgLoader;
	private Typeface tf;
	/**
	 * False unless the two-argument constructor sets it. Without it, getView attaches no click
	 * listeners to rows or hearts.
	 */
	private boolean isEnableInnerClick;
	
	public ArrayList<User> getDataArr() { return dataArr; }
	public void addItem(User user){ dataArr.add(user); }
	public void removeItem(int index){ dataArr.remove(index); }
	public void clear(){ dataArr.clear(); }
	
	public UserAdapter(Context context) {
		super(context, 0);
		MyApp myApp = (MyApp)getContext().getApplicationContext();
        imgLoader = new ImageLoader(myApp.imgQueue, myApp.imageCache);
        tf = ((MyApp)context.getApplicationContext()).getTypeface();
	}
	
	public UserAdapter(Context context, boolean isEnableInnerClick) {
		super(context, 0);
		MyApp myApp = (MyApp)getContext().getApplicationContext();
        imgLoader = new ImageLoader(myApp.imgQueue, myApp.imageCache);
        tf = ((MyApp)context.getApplicationContext()).getTypeface();
        
        this.isEnableInnerClick = isEnableInnerClick;
	}
	
	@Override
	public int getCount() { return dataArr.size(); }

	@Override
	public User getItem(int position) { return dataArr.get(position); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user, null);
			viewHolder.avatar = (RoundedImageView)convertView.findViewById(R.id.avatar);
			viewHolder.nn = (TextView)convertView.findViewById(R.id.nn);
			viewHolder.tags = (TextView) convertView.findViewById(R.id.tags);
			viewHolder.addfo = (TextView)convertView.findViewById(R.id.addfo);
			
			viewHolder.addfo.setTypeface(tf);
			viewHolder.avatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setErrorImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.avatar.setOval(true);
			viewHolder.avatar.setBorderWidth(2);
			viewHolder.avatar.setBorderColor(Color.DKGRAY);
			
			// Listeners are attached only at inflation. The flag therefore applies to every row,
			// and it is fixed once rows exist.
			if(isEnableInnerClick){
				convertView.setOnClickListener(UserAdapter.this);
			}
			if(isEnableInnerClick){
				viewHolder.addfo.setOnClickListener(UserAdapter.this);
			}
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Row taps read the position from the holder. Heart taps read it from the heart's tag,
		// which is set below.
		viewHolder.pos=position;
		User user = getItem(position);
		viewHolder.nn.setText(user.getNick());
		// Tags text is cleared when absent, so a recycled row does not keep the previous user's tags.
		if(user.getTags()!=null){
			viewHolder.tags.setText(getContext().getString(R.string.tag)+":"+user.getTags());
		}else{
			viewHolder.tags.setText("");
		}
		viewHolder.avatar.setTag(position);
		String avatarUrl = ImgUrlManager.getInstance(getContext()).getUrl(user.getAvatar(), 2);
		viewHolder.avatar.setImageUrl(avatarUrl, imgLoader);
		
		if(isMy){
			// icon_heart2 marks a followed user and icon_heart an unfollowed one.
			viewHolder.addfo.setText(user.isIsfo()?R.string.icon_heart2:R.string.icon_heart);
		}else{
			viewHolder.addfo.setVisibility(android.view.View.GONE);
		}
		viewHolder.addfo.setTag(position);
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.addfo){
			if(isLoading){
				return;
			}
			int p = (Integer)v.getTag();
			User user = getItem(p);
			boolean isfo = user.isIsfo();
			TextView addfo = (TextView)v;
			// The glyph is flipped at once, before the request. The model changes only on success.
			// On error, notifyDataSetChanged rebinds from the unchanged isIsfo, which restores the
			// original glyph.
			addfo.setText(isfo?R.string.icon_heart:R.string.icon_heart2);
			favUser(isfo, p);
		}else{
			// Rows carry a ViewHolder tag, and the null check skips any view without one.
			ViewHolder viewHolder = (ViewHolder)v.getTag();
			if(viewHolder!=null){
				Intent it = new Intent();
				it.setClass(getContext(), UserActivity.class);
				Bundle b = new Bundle();
				b.putString("uid", dataArr.get(viewHolder.pos).getUid());
				b.putString("nn", dataArr.get(viewHolder.pos).getNick());
				it.putExtras(b);
				getContext().startActivity(it);
			}
		}
	}
	
	static class ViewHolder{
		RoundedImageView avatar;
		TextView nn;
		TextView tags;
		TextView addfo;
		int pos;
	}

	/*加关注/取消关注*/
	private void favUser(final boolean isFocus, final int p) {
		// Takes the user's current follow state and row position. For example, isFocus true sends
		// "false", which means unfollow.
		if(!isLoading){
			isLoading = true;
			final MyApp myApp = (MyApp)getContext().getApplicationContext();
			myApp.Tip(R.string.tip_operating);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("quid", getItem(p).getUid());
			map.put("isFocus", isFocus?"false":"true");
	        // The endpoint is the key_api_tag string followed by "relation/focus".
	        myApp.postData(myApp.getStr(R.string.key_api_tag)+"relation/focus", map, new MyApp.ReqListenner() {
				@Override
				public void finish(JSONObject json) {
					isLoading = false;
					// The user is looked up again by the tap-time position, so the list must not
					// be reordered or shortened before the reply arrives.
					User user = getItem(p);
					user.setIsfo(!isFocus);
					notifyDataSetChanged();
					myApp.Tip(isFocus?R.string.tip_unfo_success:R.string.tip_addfo_success);
					
					// The stored follows count drops by one on unfollow and rises by one on
					// follow. For example, 10 becomes 11 after a follow.
					int focus = myApp.getInt(R.string.key_user_follows);
					focus += isFocus?-1:1;
					myApp.setInt(R.string.key_user_follows, focus);
				}
				
				@Override
				public void error() {
					isLoading = false;
					notifyDataSetChanged();
				}
			});
		}
	}

}

/*
 * Shows User entries in its own list, one row per user with nickname, tags and a round avatar
 * loaded from a URL. Callers change the list with addItem, removeItem and clear, which do not
 * notify the view. Images go through a Volley ImageLoader built on the application's shared
 * request queue and cache.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.model.User;
import com.pelredor.neo.round.RoundedImageView;

import java.util.ArrayList;

public class GridUserAdapter extends ArrayAdapter<User> {

	/**
	 * getCount and getItem read only this list, not ArrayAdapter's internal storage.
	 */
	private ArrayList<User> dataArr = new ArrayList<User>();
	private ImageLoader imgLoader;

	public GridUserAdapter(Context context) {
		super(context, 0);
		MyApp applicationContext = (MyApp) getContext().getApplicationContext();
		// Built on MyApp's imgQueue and imageCache, so avatars share requests and cached bitmaps
		// with the rest of the app.
		imgLoader = new ImageLoader(applicationContext.imgQueue,
				applicationContext.imageCache);
	}

	public ArrayList<User> getDataArr() {
		return dataArr;
	}

	public void addItem(User item) {
		dataArr.add(item);
	}

	public void removeItem(int index) {
		dataArr.remove(index);
	}

	public void clear() {
		dataArr.clear();
	}

	@Override
	public int getCount() {
		return dataArr.size();
	}

	@Override
	public User getItem(int position) {
		return dataArr.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_user, null);
			viewHolder.avatar = (RoundedImageView) convertView
					.findViewById(R.id.avatar);
			viewHolder.nn = (TextView) convertView.findViewById(R.id.nn);
			viewHolder.tag = (TextView) convertView.findViewById(R.id.tags);
			// The follow control in the shared item_user layout is hidden in this grid.
			convertView.findViewById(R.id.addfo).setVisibility(View.GONE);
			// Avatar styling is applied once, at inflation. Recycled rows keep it, so it need not
			// be set on each bind.
			viewHolder.avatar.setDefaultImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setErrorImageResId(R.drawable.avatar_default);
			viewHolder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.avatar.setOval(true);
			viewHolder.avatar.setBorderWidth(2);
			viewHolder.avatar.setBorderColor(Color.DKGRAY);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		User user = getItem(position);
		// Tags are set only when present; otherwise the field is cleared so a recycled row does
		// not keep the previous user's tag text.
		if (user.getTags() != null) {
			viewHolder.tag.setText(getContext().getString(R.string.tag) + ":"
					+ user.getTags());
		} else {
			viewHolder.tag.setText("");
		}
		viewHolder.nn.setText(user.getNick());
		// The avatar view carries its current position as a tag, replaced on each bind.
		viewHolder.avatar.setTag(Integer.valueOf(position));
		String a = user.getAvatar();
		// Passing the loader with the URL lets the view fetch through the shared cache. The
		// configured default drawable covers both the default and the error image.
		viewHolder.avatar.setImageUrl(a, imgLoader);
		return convertView;
	}

	static class ViewHolder {
		TextView nn;
		TextView tag;
		RoundedImageView avatar;
	}
}

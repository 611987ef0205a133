/*
 * Backs a gallery of image URLs, one page per URL, each showing the image and a counter such as
 * 2/5. getView starts loading the bitmap through AsyncImageLoader into a LoadingImageView and
 * records the page's URL in its ViewHolder. The adapter is also the click listener of every page,
 * and onClick reads that URL back from the view's tag to open ImageWebviewActivity.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.ImageWebviewActivity;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.view.LoadingImageView;

public class GalleryAdapter extends BaseAdapter implements View.OnClickListener{
	private static final String TAG = "GalleryAdapter";
	private String[] urls;
	private Context ctx;
	LayoutInflater inflater;

	public GalleryAdapter(Context ctx, String[] urls){
		this.ctx = ctx;
		this.urls = urls;
		inflater = ((Activity) ctx).getLayoutInflater(); 
	}
	
	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not a URL; callers that need the URL must index urls.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		MLog.i(TAG, "position="+position+" covertView="+(convertView==null));
		if ( convertView == null ){
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_gallery, null);
			viewHolder.img = (LoadingImageView) convertView.findViewById(R.id.img);
			viewHolder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(viewHolder);
			// The listener is attached only when the view is created; recycled views keep it, and
			// the holder's url is updated on every bind, so a click opens the image currently
			// shown.
			convertView.setOnClickListener(this);
		} else {
			// Or, it will be getting from cache
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.url = urls[position];
		AsyncImageLoader.loadBms(new LoadingImageView[]{viewHolder.img}, new String[]{viewHolder.url});
		// The counter is 1-based: position 0 of 3 shows 1/3. With a single URL the counter is
		// hidden.
		viewHolder.tv_info.setText((position+1)+"/"+urls.length);
		if (urls.length==1)
			viewHolder.tv_info.setVisibility(View.GONE);
		else
			viewHolder.tv_info.setVisibility(View.VISIBLE);
		return convertView;
	}
	
	private static class ViewHolder{
		LoadingImageView img;
		TextView tv_info;
		String url;
	}

	@Override
	public void onClick(View v) {
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		
		Intent i = new Intent(ctx, ImageWebviewActivity.class);
		Bundle b = new Bundle();
		// Replaces every /640/ segment with /ori/ before passing the URL on; URLs without that
		// segment pass through unchanged.
		b.putString("image_url", viewHolder.url.replace("/640/", "/ori/"));
		i.putExtras(b);
		ctx.startActivity(i); 
	}
}

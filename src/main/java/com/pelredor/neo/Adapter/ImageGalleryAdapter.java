/*
 * Shows a list of image paths, each loaded into a LoadingImageView after being turned into a full
 * URL. The list is the caller's own, held by reference.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.view.LoadingImageView;

import java.util.ArrayList;

public class ImageGalleryAdapter extends ArrayAdapter<String> {
	private ImageLoader imgLoader;
	private ArrayList<String> imageArr;
	private String imgapi;

	public ImageGalleryAdapter(Context context, ArrayList<String> imageArr) {
		super(context, 0);
		MyApp applicationContext = (MyApp) getContext().getApplicationContext();
		imgLoader = new ImageLoader(applicationContext.imgQueue,
				applicationContext.imageCache);
		// Kept by reference, so add and clear change the caller's list. Neither calls
		// notifyDataSetChanged.
		this.imageArr = imageArr;
		imgapi = applicationContext.getStr(R.string.key_api_img);
	}

	@Override
	public int getCount() {
		return imageArr.size();
	}

	public void add(String img) {
		imageArr.add(img);
	}

	public void clear() {
		imageArr.clear();
	}

	@Override
	public String getItem(int position) {
		return imageArr.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String img;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_imagedelgallery, null);
		}
		img = getItem(position);
		// relative paths are resolved against the image API base
		if (img.indexOf("http") != 0) {
			img = imgapi + img;
		}
		((LoadingImageView) convertView).setUrl(img.replace("ori/", "640/"));
		return convertView;
	}
}

/*
 * Holds picked local image paths, loaded from MyApp under key_image_array in the constructor. The
 * paths are written back only when storeImageArray is called. add drops entries whose files no
 * longer exist, and it refuses a path already present, ignoring case, with a toast. add and clear
 * refresh the view, but removeItem does not.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ImagePickAdapter extends ArrayAdapter<String> {

	private ArrayList<String> imageArr;

	public ImagePickAdapter(Context context) {
		super(context, 0);
		MyApp applicationContext = (MyApp) getContext().getApplicationContext();
		imageArr = applicationContext.getStrArr(R.string.key_image_array);
		// Falls back to an empty list when nothing was stored yet.
		if (imageArr == null)
			imageArr = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return imageArr.size();
	}

	public void storeImageArray() {
		MyApp applicationContext = (MyApp) getContext().getApplicationContext();
		applicationContext.setStrArr(R.string.key_image_array, imageArr);
	}

	@Override
	public void clear() {
		imageArr.clear();
		notifyDataSetChanged();
	}

	@Override
	public void add(String img) {
		// drop entries whose files are gone, and refuse duplicates
		Iterator<String> iterator = imageArr.iterator();
		while (iterator.hasNext()) {
			String x = iterator.next();
			File f = new File(x);
			if(!f.exists())
				iterator.remove();
			// The duplicate check runs after the possible removal, so a path matching a missing
			// file is still refused. Returning here stops pruning, and later entries go unchecked.
			if(img.equalsIgnoreCase(x)){
				Toast.makeText(getContext(), R.string.tip_image_added ,Toast.LENGTH_SHORT).show();
				return;
			}
		}
		imageArr.add(img);
		notifyDataSetChanged();
	}
	
	public void removeItem(int index){
		imageArr.remove(index);
	}

	@Override
	public String getItem(int position) {
		return imageArr.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView img;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_imagepick, null);
			img = (ImageView) convertView.findViewById(R.id.img_preview);
			// The row's tag holds the preview ImageView itself, used in place of a holder class.
			convertView.setTag(img);
		}
		img = (ImageView) convertView.getTag();
		// Each bind passes the path and an 800 by 800 pair to Util.compress and shows the returned
		// bitmap.
		img.setImageBitmap(Util.compress(getItem(position), new int[] { 800,
				800 }));
		return convertView;
	}
}

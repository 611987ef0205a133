/*
 * Shows people from JSON objects in the item_people layout, reading nn into nick, tags as a
 * comma-joined list, geo as a pair passed to Str.calDist, sex as a 0 or 1 code and avatar as an
 * image URL. getView reuses rows through a ViewHolder and records the last view per position in
 * viewMap. setData fills the holder with help from getTags and getAvatarUrl, which return an empty
 * string when their field is missing. Avatars load asynchronously, guarded by the URL stored in
 * the image view's tag.
 */
package com.pelredor.neo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint hint to use SparseArray for the Integer-keyed viewMap.
 */
@SuppressLint("UseSparseArrays")
public class PeopleJsonAdapter extends ArrayAdapter<JSONObject> {
	public static final String TAG = "PeopleJsonAdapter";
	Map<Integer, View> viewMap = new HashMap<Integer, View>();
	Context ctx;
	AppContext app;
	LayoutInflater inflater;
	public PeopleJsonAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		setNotifyOnChange(true);
		ctx = context;
		app = (AppContext) ctx.getApplicationContext();
		inflater = ((Activity) context).getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	 ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_people, null);
			viewHolder.nick = (TextView) convertView.findViewById(R.id.nick);
			viewHolder.dist = (TextView) convertView.findViewById(R.id.dist);
			viewHolder.tags = (TextView) convertView.findViewById(R.id.tags);
			viewHolder.sex = (ImageView) convertView.findViewById(R.id.sex);
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			convertView.setTag(viewHolder);
		}else
			viewHolder = (ViewHolder) convertView.getTag();
		
	 setData(position, viewHolder);
	 viewMap.put(position, convertView);
	 return convertView;
  }


	private void setData(int position, final ViewHolder viewHolder) {
		JSONObject itemObj = getItem(position);
		try {
			// A missing nn throws JSONException here and skips the rest of the row.
			viewHolder.nick.setText(itemObj.getString("nn"));
			viewHolder.tags.setText(getTags(itemObj));
			JSONArray jarr = itemObj.optJSONArray("geo");
			// Only a two-entry geo array updates dist; for any other value the text is left as it
			// was.
			if (jarr != null && jarr.length() == 2) {
				String lat = jarr.getString(0); 
				String lng = jarr.getString(1);
				viewHolder.dist.setText(Str.calDist(app, lat, lng));
			}
			// optString gives an empty string for a missing sex, which hides the icon.
			String sexStr = itemObj.optString("sex");
			if (sexStr.equals("0")){
				viewHolder.sex.setVisibility(View.VISIBLE);
				viewHolder.sex.setImageResource(R.drawable.icon_female);
			}
			else if (sexStr.equals("1")){
				viewHolder.sex.setVisibility(View.VISIBLE);
				viewHolder.sex.setImageResource(R.drawable.icon_male);
			}
			else
				viewHolder.sex.setVisibility(View.GONE);
			String avatarUrl = getAvatarUrl(itemObj);
			
			// An empty URL, including a missing avatar field, shows the default image with radius
			// 12 and clears the tag so any older pending load is dropped.
			if (avatarUrl.equals("")) {
				Bitmap avatarBm = BitmapFactory.decodeResource(
						ctx.getResources(), R.drawable.default_user_128);
				viewHolder.avatar.setImageBitmap(Img.toRoundCorner(avatarBm, 12));
				viewHolder.avatar.setTag(null);
			}else {
				final String url = Web.replaceImgInsertUrl(avatarUrl, "64/");
				// The callback writes only if the holder's view still shows this avatar.
				viewHolder.avatar.setTag(url);
				AsyncImageLoader.loadBitmap(url, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						if (url.equals(viewHolder.avatar.getTag()))
							viewHolder.avatar.setImageBitmap(Img.toRoundCorner(bitmap, 8));
					}
				});
			}
		
		
		} catch (JSONException e) {
		 e.printStackTrace();
		}
	}
	
	private static class ViewHolder {
		TextView nick;
		TextView dist;
		TextView tags;
		ImageView avatar;
		ImageView sex;
	}
	
	/**
	 * Joins tags with commas and no spaces, so ["a","b","c"] gives "a,b,c"; a missing or empty
	 * array yields an empty string.
	 */
	private String getTags(JSONObject itemObj){
		String r = "";
		try {
			JSONArray jarr = itemObj.getJSONArray("tags");
			if (jarr.length() != 0){
				int l = jarr.length();
				for(int i=0; i<l; i++) {
					if (i != l-1)
						r += jarr.getString(i)+",";
					else
						r += jarr.getString(i);
				}
					
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * A missing avatar field is logged and yields an empty string, which setData treats as having
	 * no avatar.
	 */
	private String getAvatarUrl(JSONObject itemObj){
		String r = "";
		try {
			r = itemObj.getString("avatar");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}
}

/*
 * Renders chat messages, each held as a JSON object, into rows of one layout that has a left
 * (received) half and a right (sent) half, and shows only one half per row. getView inflates or
 * recycles a row and caches its views in a ViewHolder. setData then fills the half chosen by isMe,
 * which compares the sender id under "fr" with the user id stored in the application context. Rows
 * run in reverse order, so the last entry of the backing list appears in the first row. Each
 * avatar starts as a bundled default image and is replaced when an asynchronous load of the
 * sender's avatar URL calls back.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.utils.Face;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Tag;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrtMsgAdapter extends ArrayAdapter<JSONObject> {

	public static final String TAG = "PrtMsgAdapter";
	
	LayoutInflater inflater;
	Context ctx;
	AppContext app;
	
	/**
	 * The context must be an Activity, because its layout inflater is taken through a cast;
	 * setNotifyOnChange(true) makes add and remove calls on the adapter refresh the list straight
	 * away.
	 */
	public PrtMsgAdapter(final Context context, final List<JSONObject> objects) {
		super(context, 0, objects);
		setNotifyOnChange(true);
		ctx = context;
		app = (AppContext)ctx.getApplicationContext();
		inflater = ((Activity)context).getLayoutInflater();
		
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Views are looked up once per inflated row and kept in the row's tag, so a recycled row
		// skips findViewById.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_chat, null);
			viewHolder.contL = convertView.findViewById(R.id.leftCont);
			viewHolder.contR = convertView.findViewById(R.id.rightCont);
			viewHolder.nickL = (TextView) convertView.findViewById(R.id.nickLeft);
			viewHolder.nickR = (TextView) convertView.findViewById(R.id.nickRight);
			viewHolder.timeL = (TextView) convertView.findViewById(R.id.timeLeft);
			viewHolder.timeR = (TextView) convertView.findViewById(R.id.timeRight);
			viewHolder.wordsL = (TextView) convertView.findViewById(R.id.wordsLeft);
			viewHolder.wordsR = (TextView) convertView.findViewById(R.id.wordsRight);
			viewHolder.avatarL = (ImageView) convertView.findViewById(R.id.avatarLeft);
			viewHolder.avatarR = (ImageView) convertView.findViewById(R.id.avatarRight);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// Row positions map to list indices backwards: with 10 messages, row 0 shows index 9 and
		// row 9 shows index 0.
		if (getCount() > 0)
			setData(getCount()-1-position, viewHolder); //try show the latest messages
		return convertView;
	}

	/**
	 * Expects each message to hold "cont", "time" and an "fr" object with "nn", "avatar" and
	 * "_id". A missing key throws JSONException, which is printed, and any views not yet set keep
	 * their earlier content.
	 */
	private void setData(int position, final ViewHolder viewHolder) {
		JSONObject itemObj = getItem(position);
		try {
			if(isMe(itemObj)) { // set item as 'me' -> 'sent'
				viewHolder.contL.setVisibility(View.GONE);
				viewHolder.contR.setVisibility(View.VISIBLE);
				viewHolder.nickR.setText(itemObj.getJSONObject("fr").getString("nn"));
				String contstr = itemObj.getString("cont");
				// Message text passes through Tag.convertFace first, and the resulting HTML is
				// rendered with Face.imgGetter supplying the images for any img tags.
				viewHolder.wordsR.setText(Html.fromHtml(getFace(contstr), Face.imgGetter, null) );
				viewHolder.timeR.setText(Utils.getInstance().convertTime(itemObj.getString("time")));
				
				// The default avatar is drawn with corner radius 10 before any network load, so a
				// recycled row drops the previous sender's picture at once.
				Bitmap avatarBm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_user_128);
				viewHolder.avatarR.setImageBitmap(Img.toRoundCorner(avatarBm, 10));
				String avatarUrl = itemObj.getJSONObject("fr").getString("avatar");
				if (avatarUrl.equals("")) {
					viewHolder.avatarR.setImageBitmap(Img.toRoundCorner(avatarBm, 10));
				}
				else {
					// An empty avatar string keeps the default image. Otherwise
					// Web.replaceImgInsertUrl rewrites the URL with the "64/" segment, and the
					// loaded bitmap is drawn with corner radius 8.
					avatarUrl = Web.replaceImgInsertUrl(avatarUrl, "64/");
					MLog.v(TAG, "fr avatarR="+avatarUrl);
					AsyncImageLoader.loadBitmap(avatarUrl, new AsyncImageLoader.ImageCallback() {
						
						@Override
						public void imageLoaded(Bitmap bm, String imageUrl) {
							viewHolder.avatarR.setImageBitmap(Img.toRoundCorner(bm,8));
						}
					});
				}
				
			} else { // set item as 'someone else' -> 'received'
				// Mirrors the sent branch for the left half; here the avatar URL is also logged
				// before the empty check.
				viewHolder.contL.setVisibility(View.VISIBLE);
				viewHolder.contR.setVisibility(View.GONE);
				viewHolder.nickL.setText(itemObj.getJSONObject("fr").getString("nn"));
				String contstr = itemObj.getString("cont");
				viewHolder.wordsL.setText(Html.fromHtml(getFace(contstr), Face.imgGetter, null) );
				viewHolder.timeL.setText(Utils.getInstance().convertTime(itemObj.getString("time")));
				
				Bitmap avatarBm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_user_128);
				viewHolder.avatarL.setImageBitmap(Img.toRoundCorner(avatarBm, 10));
				String avatarUrl = itemObj.getJSONObject("fr").getString("avatar");
				MLog.v(TAG, "fr avatarR="+avatarUrl);
				if (avatarUrl.equals("")) {
					viewHolder.avatarL.setImageBitmap(Img.toRoundCorner(avatarBm, 10));
				}
				else {
					avatarUrl = Web.replaceImgInsertUrl(avatarUrl, "64/");
					MLog.v(TAG, "fr avatarR="+avatarUrl);
					AsyncImageLoader.loadBitmap(avatarUrl, new AsyncImageLoader.ImageCallback() {
						
						@Override
						public void imageLoaded(Bitmap bm, String imageUrl) {
							viewHolder.avatarL.setImageBitmap(Img.toRoundCorner(bm,8));
						}
					});
				}
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String getFace(String oriStr) {
		return Tag.convertFace(oriStr, false);
	}
	
	/**
	 * A message counts as sent by the user only when the stored uid string equals fr._id exactly.
	 */
	private boolean isMe(JSONObject j) throws JSONException {
		AppContext app = (AppContext)ctx.getApplicationContext();
		MLog.v(TAG, "uid="+j.getJSONObject("fr").getString("_id"));
		return app.getSpString(R.string.key_user_uid).equals(j.getJSONObject("fr").getString("_id"));
	}
	
	/**
	 * Holds the views of both halves, so a recycled row can switch sides without being inflated
	 * again.
	 */
	private static class ViewHolder {
		public View contL, contR;
		public TextView nickL, nickR;
		public TextView timeL, timeR;
		public TextView wordsL, wordsR;
		public ImageView avatarL, avatarR;
	}
	
}

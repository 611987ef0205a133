/*
 * Lists message entries from JSON objects in the item_msg layout, each with a title, a converted
 * time and reply, at and forward counters. getView reuses rows through a ViewHolder, fills them in
 * setData and records the last view returned for each position in viewMap. An entry whose flag
 * equals READ gets the bg_item_people background; any other flag gets a tinted color, and its
 * nonzero new counts show as +n in a highlighted style. setStatusColor switches a counter between
 * the highlighted and normal text color and width.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgAdapter extends ArrayAdapter<JSONObject> {
	public static final String TAG = "MsgAdapter";
	/**
	 * Values of an item's flag field; setData tests only READ, so UNREAD and NEW both get the
	 * unread styling.
	 */
	public static final int READ = 0;
	public static final int NEW = 2;
	public static final int UNREAD = 1;
	
	/**
	 * Maps each position to the view last returned for it; because views are recycled, one view
	 * can appear under several positions.
	 */
	Map<Integer, View> viewMap = new HashMap<Integer, View>();
	Context ctx;
	AppContext app;
	LayoutInflater inflater;
	public MsgAdapter(Context context, List<JSONObject> objects) {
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
			convertView = inflater.inflate(R.layout.item_msg, null);
			viewHolder.tag = (TextView) convertView.findViewById(R.id.tag);
			viewHolder.reply = (TextView) convertView.findViewById(R.id.replyNum);
			viewHolder.at = (TextView) convertView.findViewById(R.id.atNum);
			viewHolder.forward = (TextView) convertView.findViewById(R.id.forwardNum);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.container = (LinearLayout) convertView.findViewById(R.id.listBg);
			// Counter icons are set once, when the row is inflated; recycled rows keep them.
			viewHolder.reply.setCompoundDrawablesWithIntrinsicBounds(app.getResources().getDrawable(R.drawable.icon_msg_reply), null, null, null);
			viewHolder.at.setCompoundDrawablesWithIntrinsicBounds(app.getResources().getDrawable(R.drawable.icon_msg_at), null, null, null);
			viewHolder.forward.setCompoundDrawablesWithIntrinsicBounds(app.getResources().getDrawable(R.drawable.icon_msg_forward), null, null, null);
			convertView.setTag(viewHolder);
		}else
			viewHolder = (ViewHolder) convertView.getTag();
		
	 setData(position, viewHolder);
	 viewMap.put(position, convertView);
	 return convertView;
  }

	private void setData(int position, ViewHolder viewHolder) {
		JSONObject itemObj = getItem(position);
		try {
			boolean isRead = false;
			if (itemObj.getInt("flag") == READ)
				isRead = true;
			
			viewHolder.tag.setText(itemObj.getJSONObject("sc").getString("t"));
			viewHolder.time.setText(Utils.getInstance().convertTime(itemObj.getString("time")));
			if (isRead)
				viewHolder.container.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.bg_item_people));
			else
				viewHolder.container.setBackgroundColor(0xBBF8E6D2);
			
			// Each counter object holds new and all counts, and the counter is hidden when both
			// are 0. For new=3, all=10, an unread entry shows "  +3" highlighted, while a read
			// entry shows "  10" in the normal style.
			int cms = itemObj.getJSONObject("cms").getInt("new");
			int cmsAll = itemObj.getJSONObject("cms").getInt("all");
			if (cms + cmsAll == 0)
				viewHolder.reply.setVisibility(View.GONE);
			else{
				viewHolder.reply.setVisibility(View.VISIBLE);
				setStatusColor(cms, viewHolder.reply, !isRead&&cms!=0);
				if (cms != 0 && !isRead) 
					viewHolder.reply.setText("  +"+cms);
				else
					viewHolder.reply.setText("  "+cmsAll);
			}
			
			int at  = itemObj.getJSONObject("at").getInt("new");
			int atAll  = itemObj.getJSONObject("at").getInt("all");
			if (at + atAll == 0)
				viewHolder.at.setVisibility(View.GONE);
			else{
				viewHolder.at.setVisibility(View.VISIBLE);
				setStatusColor(cms, viewHolder.at, !isRead&&at!=0);
				if (at!= 0 && !isRead)
					viewHolder.at.setText("  +"+at);
				else
					viewHolder.at.setText("  "+atAll);
			}
			
			int fwds= itemObj.getJSONObject("fwd").getInt("new");
			int fwdsAll = itemObj.getJSONObject("fwd").getInt("all");
			if (fwds + fwdsAll == 0)
				viewHolder.forward.setVisibility(View.GONE);
			else{
				viewHolder.forward.setVisibility(View.VISIBLE);
				setStatusColor(fwds, viewHolder.forward, !isRead&&fwds!=0);
				if (fwds != 0 && !isRead) 
					viewHolder.forward.setText("  +"+fwds);
				else
					viewHolder.forward.setText("  "+fwdsAll);
			}
		} catch (JSONException e) {
			// A missing field stops setData at that point, leaving later counters as the recycled
			// row had them.
			e.printStackTrace();
		}
	}
  
	/**
	 * hvNew alone picks the style: darkBlue text stretched to 1.2 times its width, or else
	 * trans_01 at normal width, which also resets a recycled highlighted view.
	 */
	private void setStatusColor(int num, TextView tv, boolean hvNew){
		if (hvNew){
			tv.setTextColor(app.getResources().getColor(R.color.darkBlue));
			tv.setTextScaleX(1.2f);
		}else{
			tv.setTextColor(app.getResources().getColor(R.color.trans_01));
			tv.setTextScaleX(1.0f);
		}
	}
	
	private static class ViewHolder {
		TextView tag;
		TextView reply;
		TextView at;
		TextView forward;
		TextView time;
		LinearLayout container;
	}

}

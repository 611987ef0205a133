package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.Utils;

import org.json.JSONObject;

import java.util.List;

/**
 * The older list of private conversations (TabMsgAdapter's second page), one JSON object a row:
 * the other party's nick name, the last words and their time; unread rows stand out. (The newer
 * generation's SmsAdapter holds this package's name SmsAdapter.)
 */
public class SmsJsonAdapter extends ArrayAdapter<JSONObject> {

	private final AppContext app;

	public SmsJsonAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		app = (AppContext) context.getApplicationContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_sms_json, parent, false);
		}
		JSONObject item = getItem(position);
		boolean mine = app.getSpString(R.string.key_user_uid).equals(item.optJSONObject("fr").optString("_id"));
		JSONObject other = item.optJSONObject(mine ? "to" : "fr");
		((TextView) convertView.findViewById(R.id.nick)).setText(other.optString("nn"));
		((TextView) convertView.findViewById(R.id.words)).setText(item.optString("cont"));
		((TextView) convertView.findViewById(R.id.time)).setText(Utils.getInstance().convertTime(item.optString("time")));
		convertView.setBackgroundColor(item.optInt("flag") == 0 ? 0x00000000 : 0xBBF8E6D2);
		return convertView;
	}
}

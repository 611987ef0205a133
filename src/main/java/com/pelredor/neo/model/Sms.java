package com.pelredor.neo.model;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private-message conversation of the user's list, built from a server JSON object: "_id",
 * "flag" (2 new), "time", "cont" (the latest words), "fr" and "to" {"_id", "nn", "avatar"}: the
 * latest message's sender and receiver, of whom the one that is not the signed-in user is the
 * other user of the conversation. An avatar path without a host gets the image API in front.
 */
public class Sms {
	String sid;
	int flag;
	String time;
	String words;
	String toId;
	String toNick;
	String toAvatar;

	/**
	 * A missing required key stops parsing at that point and is only logged, so later fields keep
	 * their defaults.
	 */
	public Sms(JSONObject item, String imageAPI) {
		try {
			sid = item.getString("_id");
			flag = item.optInt("flag");
			words = item.isNull("cont") ? "" : item.getString("cont");
			JSONObject to = item.getJSONObject("to");
			String me = ((AppContext) Utils.getInstance().getCtx().getApplicationContext()).getSpString(R.string.key_user_uid);
			if (to.optString("_id").equals(me) && item.has("fr"))
				to = item.getJSONObject("fr");
			toId = to.getString("_id");
			toNick = to.optString("nn");
			String avatar = to.isNull("avatar") ? "" : to.getString("avatar");
			if (!avatar.equals(""))
				toAvatar = avatar.indexOf("http") == 0 ? avatar : imageAPI + avatar;
			time = Util.formatTime(item.getString("time"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getSid() {
		return sid;
	}

	public int getFlag() {
		return flag;
	}

	public String getTime() {
		return time;
	}

	public String getWords() {
		return words;
	}

	public String getToId() {
		return toId;
	}

	public String getToNick() {
		return toNick;
	}

	public String getToAvatar() {
		return toAvatar;
	}
}

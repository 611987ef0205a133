package com.pelredor.neo.model;

import com.pelredor.neo.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message about one of the user's tags, built from a server JSON object: "_id", "flag" (0 read,
 * 1 unread, 2 new), "time", "sc" {"id", "t"} (the tag's id and text), and "cms", "at", "fwd",
 * each {"new", "all"}: the new and all comments, mentions and forwards of that tag.
 */
public class Msg {
	String mid;
	int flag;
	String time;
	String tid;
	String tag;
	int newcms;
	int allcms;
	int newat;
	int allat;
	int newfwd;
	int allfwd;

	/**
	 * A missing required key stops parsing at that point and is only logged, so later fields keep
	 * their defaults.
	 */
	public Msg(JSONObject item) {
		try {
			mid = item.getString("_id");
			flag = item.optInt("flag");
			JSONObject sc = item.getJSONObject("sc");
			tid = sc.getString("id");
			tag = sc.optString("t");
			JSONObject cms = item.optJSONObject("cms");
			if (cms != null) {
				newcms = cms.optInt("new");
				allcms = cms.optInt("all");
			}
			JSONObject at = item.optJSONObject("at");
			if (at != null) {
				newat = at.optInt("new");
				allat = at.optInt("all");
			}
			JSONObject fwd = item.optJSONObject("fwd");
			if (fwd != null) {
				newfwd = fwd.optInt("new");
				allfwd = fwd.optInt("all");
			}
			time = Util.formatTime(item.getString("time"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getMid() {
		return mid;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getTime() {
		return time;
	}

	public String getTid() {
		return tid;
	}

	public String getTag() {
		return tag;
	}

	public int getNewcms() {
		return newcms;
	}

	public int getAllcms() {
		return allcms;
	}

	public int getNewat() {
		return newat;
	}

	public int getAllat() {
		return allat;
	}

	public int getNewfwd() {
		return newfwd;
	}

	public int getAllfwd() {
		return allfwd;
	}
}

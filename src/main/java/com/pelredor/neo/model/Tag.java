package com.pelredor.neo.model;

import com.pelredor.neo.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag (a "dblog" entry) built from a server JSON object: "_id", "tag", "cont", "time", "pub",
 * "cms" (the count of comments), "img" (image paths), "auth" {"nn", "avatar"}, "at" [{"nn"}],
 * "rsn" (the words it matched), and "type" {"isfwd", "fwd" {"tid", "auth" {"nn"}}, "iscms",
 * "cms" {"cid", "title"}} telling whether it forwards another tag or is written on a content.
 * Image paths without a host get the image API in front.
 */
public class Tag {
	String tid;
	String tag;
	String cont;
	String time;
	boolean pub;
	int cms;
	String authNick;
	String authAvatar;
	ArrayList<String> imgArr = new ArrayList<String>();
	ArrayList<String> atList = new ArrayList<String>();
	ArrayList<String> rsn;
	boolean fwd;
	String fwdTid;
	String fwdAuthNick;
	boolean isCms;
	String cmsCid;
	String cmsTitle;

	public Tag(JSONObject item, String imageAPI) {
		poccessData(item, false, imageAPI);
	}

	/**
	 * isMobile: on a mobile network the image URLs name the 640 size instead of the original
	 * ("ori/"), so that no full-size image is loaded there.
	 */
	public Tag(JSONObject item, boolean isMobile, String imageAPI) {
		poccessData(item, isMobile, imageAPI);
	}

	/**
	 * A missing required key stops parsing at that point and is only logged, so later fields keep
	 * their defaults.
	 */
	private void poccessData(JSONObject item, boolean isMobile, String imageAPI) {
		try {
			tid = item.getString("_id");
			tag = item.getString("tag");
			// A JSON null, or the text "null" of the older data, is no content.
			cont = item.isNull("cont") || item.getString("cont").equals("null") ? "" : item.getString("cont");
			pub = item.optBoolean("pub", true);
			cms = item.optInt("cms");
			JSONObject auth = item.optJSONObject("auth");
			if (auth != null) {
				authNick = auth.optString("nn");
				authAvatar = auth.isNull("avatar") || auth.optString("avatar").equals("") ? null
						: fullUrl(auth.getString("avatar"), imageAPI);
			}
			JSONArray imgs = item.optJSONArray("img");
			if (imgs != null) {
				for (int i = 0; i < imgs.length(); i++) {
					String url = fullUrl(imgs.getString(i), imageAPI);
					imgArr.add(isMobile ? url.replace("ori/", "640/") : url);
				}
			}
			JSONArray ats = item.optJSONArray("at");
			if (ats != null) {
				for (int i = 0; i < ats.length(); i++) {
					Object at = ats.get(i);
					atList.add(at instanceof JSONObject ? ((JSONObject) at).getString("nn") : at.toString());
				}
			}
			if (item.has("rsn") && !item.isNull("rsn")) {
				rsn = new ArrayList<String>();
				JSONArray rsnarr = item.getJSONArray("rsn");
				for (int i = 0; i < rsnarr.length(); i++) {
					rsn.add(rsnarr.getString(i));
				}
			}
			JSONObject type = item.optJSONObject("type");
			if (type != null) {
				fwd = type.optBoolean("isfwd");
				JSONObject f = type.optJSONObject("fwd");
				if (f != null) {
					fwdTid = f.optString("tid");
					JSONObject fauth = f.optJSONObject("auth");
					fwdAuthNick = fauth != null ? fauth.optString("nn") : f.optString("nn");
				}
				JSONObject c = type.optJSONObject("cms");
				if (c != null && !c.isNull("cid") && !c.optString("cid").equals("null")) {
					cmsCid = c.getString("cid");
					cmsTitle = c.optString("title");
				}
				isCms = type.has("iscms") ? type.optBoolean("iscms") : cmsCid != null;
			}
			time = Util.formatTime(item.getString("time"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Paths that begin with "http" are kept; any other gets imageAPI in front. */
	private static String fullUrl(String path, String imageAPI) {
		return path.indexOf("http") == 0 ? path : imageAPI + path;
	}

	public String getTid() {
		return tid;
	}

	public String getTag() {
		return tag;
	}

	public String getCont() {
		return cont;
	}

	public String getTime() {
		return time;
	}

	public boolean isPub() {
		return pub;
	}

	public int getCms() {
		return cms;
	}

	public String getAuthNick() {
		return authNick;
	}

	public String getAuthAvatar() {
		return authAvatar;
	}

	/** The first image's URL, or null when the tag has none. */
	public String getImgURL() {
		return imgArr.isEmpty() ? null : imgArr.get(0);
	}

	public ArrayList<String> getImgArr() {
		return imgArr;
	}

	public ArrayList<String> getAtList() {
		return atList;
	}

	public ArrayList<String> getRsn() {
		return rsn;
	}

	public boolean isFwd() {
		return fwd;
	}

	public String getFwdTid() {
		return fwdTid;
	}

	public String getFwdAuthNick() {
		return fwdAuthNick;
	}

	public boolean isCms() {
		return isCms;
	}

	public String getCmsCid() {
		return cmsCid;
	}

	public String getCmsTitle() {
		return cmsTitle;
	}
}

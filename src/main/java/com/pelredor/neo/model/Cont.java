/*
 * Builds a persisted content record from a server JSON object, with ORMLite mapping each annotated
 * field to a column. Both constructors funnel into one parser, which can also wrap search keywords
 * found in the content with highlight markup.
 */
package com.pelredor.neo.model;

import com.j256.ormlite.field.DatabaseField;
import com.pelredor.neo.utils.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cont {
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	String cid;

	@DatabaseField
	String title;

	@DatabaseField
	String cont;

	@DatabaseField
	String puber;

	@DatabaseField
	String time;

	@DatabaseField
	String url;

	@DatabaseField
	int fav;

	@DatabaseField
	boolean isfav;

	@DatabaseField
	int cms;

	@DatabaseField
	ArrayList<String> rsn;

	public Cont(JSONObject item) {
		poccessData(item, null);
	}

	public Cont(JSONObject item, String keyword) {
		poccessData(item, keyword);
	}

	/**
	 * Fields are filled in order, so a JSONException from a missing required key leaves that field
	 * and every later one at its default; the error is printed, not rethrown.
	 */
	private void poccessData(JSONObject item, String keyword) {
		try {
			cid = item.getString("_id");
			title = item.getString("title");
			puber = item.getString("puber");
			url = item.getString("url");
			fav = item.getInt("fav");
			if (item.has("isFav")) {
				isfav = item.getBoolean("isFav");
			}
			cms = item.getInt("cms");
			// isNull is true for both a missing key and JSON null, so either yields an empty
			// string rather than null, which the replacement loop below relies on.
			cont = item.isNull("cont") ? "" : item.getString("cont");
			if (keyword != null) {
				// Full-width commas become ASCII commas before splitting, so "a，b" and "a,b" both
				// give ["a", "b"]; empty pieces, as from "a,,b", are skipped.
				String[] keywords = keyword.replaceAll("，", ",").split(",");
				for (String word : keywords) {
					if (word.length() == 0) {
						continue;
					}
					// Pattern.quote matches the word literally, and quoteReplacement stops any $
					// or backslash in it from being read as a group reference.
					cont = cont.replaceAll(Pattern.quote(word), Matcher.quoteReplacement("<span style=\"background:#FFEF13;color:#FF1313;padding:2px 5px\">" + word + "</span>"));
				}
			}
			time = Util.formatTime(item.getString("pub_t"));
			// rsn stays null when the key is absent or null; otherwise each array element is
			// appended as a string.
			if (item.has("rsn") && !item.isNull("rsn")) {
				if (rsn == null) {
					rsn = new ArrayList<String>();
				}
				JSONArray rsnarr = item.getJSONArray("rsn");
				for (int i = 0; i < rsnarr.length(); i++) {
					rsn.add(rsnarr.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCont() {
		return cont;
	}

	public void setCont(String cont) {
		this.cont = cont;
	}

	public String getPuber() {
		return puber;
	}

	public void setPuber(String puber) {
		this.puber = puber;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getFav() {
		return fav;
	}

	public void setFav(int fav) {
		this.fav = fav;
	}

	public int getCms() {
		return cms;
	}

	public void setCms(int cms) {
		this.cms = cms;
	}

	public boolean isIsfav() {
		return isfav;
	}

	public void setIsfav(boolean isfav) {
		this.isfav = isfav;
	}

	public ArrayList<String> getRsn() {
        return rsn;
    }

    public void setRsn(ArrayList<String> rsn) {
        this.rsn = rsn;
    }
}

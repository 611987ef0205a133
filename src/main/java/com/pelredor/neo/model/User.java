/*
 * Builds a persisted user record from a server JSON object and derives three avatar URLs of
 * different sizes from one stored path. Static constants name the sex codes, and two static
 * coordinates are shared by every instance.
 */
package com.pelredor.neo.model;

import com.j256.ormlite.field.DatabaseField;
import com.pelredor.neo.Utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public static final int SEX_MAN = 1;
	public static final int SEX_WOMAN = 0;
	public static final int SEX_UNKNOW = -1;
	
	public static double MY_LATIYUDE = .0f;
	public static double MY_LONGITUDE = .0f;

	@DatabaseField(generatedId = true)
	int id;
	
	@DatabaseField
	String uid;

	@DatabaseField
	String nick;

	@DatabaseField
	String avatar;
	
	@DatabaseField
	String avatarOri;
	
	@DatabaseField
	String avatarMid;
	
	@DatabaseField
	String tags;
	
	@DatabaseField
	int sex;
	
	@DatabaseField
	boolean isfo;
	
	/**
	 * Not set by the JSON constructor; only setGeo fills it.
	 */
	@DatabaseField
	String geo;
	
	public User(JSONObject user, String ImageAPI) {
		try {
			// The id comes from _id when present, else from uid; if neither exists, the
			// JSONException skips every later field.
			uid = (user.has("_id") ? user.getString("_id")
					: user.getString("uid"));
			if (user.has("nn"))
				nick = user.getString("nn");
			if (user.has("sex"))
				sex = user.getInt("sex");
			if (user.has("isfo"))
				isfo = user.getBoolean("isfo");
			tags = (user.has("tag") ? user.getString("tag") : "");
			// isNull covers both a missing key and JSON null.
			avatar = (user.isNull("avatar") ? null : user.getString("avatar"));
			
			MLog.e("", "nick=" + nick + " avatar=" + (avatar == null) + " avatar=" + avatar);
			if (avatar == null || avatar.equalsIgnoreCase("")) {
				avatar = avatarOri = null;
			} else {
				// avatarOri and avatarMid are derived from the raw value before avatar is
				// overwritten below. Paths starting with http are used as they are; others get
				// ImageAPI prefixed, with the first "ori" swapped for a size. Example: path
				// "p/ori/a.jpg" with ImageAPI "X/" gives "X/p/ori/a.jpg", "X/p/256/a.jpg" and
				// "X/p/64/a.jpg".
				avatarOri = (avatar.indexOf("http") == 0 ? avatar : (ImageAPI + avatar));
				avatarMid = (avatar.indexOf("http") == 0 ? avatar : (ImageAPI + avatar.replaceFirst("ori", "256")));
				avatar = (avatar.indexOf("http") == 0 ? avatar : (ImageAPI + avatar.replaceFirst("ori", "64"))); 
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

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatarOri() {
		return avatarOri;
	}

	public void setAvatarOri(String avatarOri) {
		this.avatarOri = avatarOri;
	}

	public String getAvatarMid() {
		return avatarMid;
	}

	public void setAvatarMid(String avatarMid) {
		this.avatarMid = avatarMid;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public boolean isIsfo() {
		return isfo;
	}

	public void setIsfo(boolean isfo) {
		this.isfo = isfo;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}
}

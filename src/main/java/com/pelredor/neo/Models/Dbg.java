/*
 * Converts one JSON object into a DbgBean holding two flags and an optional nested DblogBean,
 * which can in turn carry a list of mentioned users, a list of tag strings and up to three user
 * records. A field is copied only when its key is present and not JSON null, so missing keys leave
 * the defaults declared on the bean classes. Any JSONException raised while reading, such as a
 * value of the wrong type, makes json2bean print the stack trace and return null instead of a
 * partly filled bean. The three user-record classes share one field set through inheritance and
 * are filled by the same four-key pattern.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Dbg {
	/**
	 * Each call returns a new bean. If the "dblog" key is absent or null, dblog_bean stays null,
	 * so callers must check it before reading any blog fields.
	 */
	public static DbgBean json2bean(JSONObject jobj) {
		DbgBean bean;
		try {
			bean = new DbgBean();
			// Checking both has and isNull skips a missing key and an explicit JSON null alike.
			// getBoolean on a null value would throw, and that would abort the whole parse.
			if (jobj.has("faved") && !jobj.isNull("faved")) {
				bean.faved = jobj.getBoolean("faved");
			}
			if (jobj.has("followed") && !jobj.isNull("followed")) {
				bean.followed = jobj.getBoolean("followed");
			}
			if (jobj.has("dblog") && !jobj.isNull("dblog")) {
				JSONObject dblog = jobj.getJSONObject("dblog");
				bean.dblog_bean = new DblogBean();
				if (dblog.has("_id") && !dblog.isNull("_id")) {
					bean.dblog_bean._id = dblog.getInt("_id");
				}
				if (dblog.has("_type") && !dblog.isNull("_type")) {
					bean.dblog_bean._type = dblog.getString("_type");
				}
				if (dblog.has("article_id") && !dblog.isNull("article_id")) {
					bean.dblog_bean.article_id = dblog.getInt("article_id");
				}
				if (dblog.has("comments_count") && !dblog.isNull("comments_count")) {
					bean.dblog_bean.comments_count = dblog.getInt("comments_count");
				}
				if (dblog.has("ats") && !dblog.isNull("ats")) {
					// The list is created only when "ats" exists, so ats is null rather than empty
					// when the key is missing, while an empty array gives an empty list. Every
					// element must be a JSON object; otherwise getJSONObject throws and the whole
					// method returns null.
					bean.dblog_bean.ats = new ArrayList<Brain.UserInfoBean>();
					JSONArray ats_arr = dblog.getJSONArray("ats");
					int j = ats_arr.length();
					for (int i = 0; i < j; i++) {
						Brain.UserInfoBean uib = new Brain.UserInfoBean();
						JSONObject uib_json = ats_arr.getJSONObject(i);
						if (uib_json.has("nick_name") && !uib_json.isNull("nick_name")) {
							uib.nick_name = uib_json.getString("nick_name");
						}
						if (uib_json.has("sex") && !uib_json.isNull("sex")) {
							uib.sex = uib_json.getInt("sex");
						}
						if (uib_json.has("avatar_ver") && !uib_json.isNull("avatar_ver")) {
							uib.avatar_ver = uib_json.getInt("avatar_ver");
						}
						if (uib_json.has("_id") && !uib_json.isNull("_id")) {
							uib._id = uib_json.getInt("_id");
						}
						bean.dblog_bean.ats.add(uib);
					}
				}
				if (dblog.has("cover_image") && !dblog.isNull("cover_image")) {
					bean.dblog_bean.cover_image = dblog.getString("cover_image");
				}
				if (dblog.has("created_at") && !dblog.isNull("created_at")) {
					bean.dblog_bean.created_at = dblog.getInt("created_at");
				}
				if (dblog.has("created_via") && !dblog.isNull("created_via")) {
					bean.dblog_bean.created_via = dblog.getInt("created_via");
				}
				if (dblog.has("forwardable_id") && !dblog.isNull("forwardable_id")) {
					bean.dblog_bean.forwardable_id = dblog.getInt("forwardable_id");
				}
				if (dblog.has("forwardable_type") && !dblog.isNull("forwardable_type")) {
					bean.dblog_bean.forwardable_type = dblog.getString("forwardable_type");
				}
				if (dblog.has("forwards_count") && !dblog.isNull("forwards_count")) {
					bean.dblog_bean.forwards_count = dblog.getInt("forwards_count");
				}
				if (dblog.has("origin_dblog_id") && !dblog.isNull("origin_dblog_id")) {
					bean.dblog_bean.origin_dblog_id = dblog.getInt("origin_dblog_id");
				}
				if (dblog.has("digest") && !dblog.isNull("digest")) {
					bean.dblog_bean.digest = dblog.getString("digest");
				}
				// The JSON key "dblogs_favs_count" is stored in the shorter field favs_count, so a
				// search for the key name will not find the field.
				if (dblog.has("dblogs_favs_count") && !dblog.isNull("dblogs_favs_count")) {
					bean.dblog_bean.favs_count = dblog.getInt("dblogs_favs_count");
				}
				if (dblog.has("have_content") && !dblog.isNull("have_content")) {
					bean.dblog_bean.have_content = dblog.getBoolean("have_content");
				}
				if (dblog.has("hidden") && !dblog.isNull("hidden")) {
					bean.dblog_bean.hidden = dblog.getBoolean("hidden");
				}
				if (dblog.has("tags") && !dblog.isNull("tags")) {
					bean.dblog_bean.tags = StringTools.convertJarrToList(dblog.getJSONArray("tags"));
				}
				if (dblog.has("updated_at") && !dblog.isNull("updated_at")) {
					bean.dblog_bean.updated_at = dblog.getInt("updated_at");
				}
				if (dblog.has("user_id") && !dblog.isNull("user_id")) {
					bean.dblog_bean.user_id = dblog.getInt("user_id");
				}
				if (dblog.has("user_info") && !dblog.isNull("user_info")) {
					JSONObject user_info = dblog.getJSONObject("user_info");
					// Each of the three user blocks builds its own bean only when its key is
					// present. user_info_bean, origin_user_info_bean and upper_user_info_bean can
					// therefore each be null independently of the others.
					bean.dblog_bean.user_info_bean = new UserInfoBean();
					if (user_info.has("_id") && !user_info.isNull("_id")) {
						bean.dblog_bean.user_info_bean._id = user_info.getInt("_id");
					}
					if (user_info.has("nick_name") && !user_info.isNull("nick_name")) {
						bean.dblog_bean.user_info_bean.nick_name = user_info.getString("nick_name");
					}
					if (user_info.has("sex") && !user_info.isNull("sex")) {
						bean.dblog_bean.user_info_bean.sex = user_info.getInt("sex");
					}
					if (user_info.has("avatar_ver") && !user_info.isNull("avatar_ver")) {
						bean.dblog_bean.user_info_bean.avatar_ver = user_info.getInt("avatar_ver");
					}
				}
				if (dblog.has("origin_user_info") && !dblog.isNull("origin_user_info")) {
					JSONObject origin_user_info = dblog.getJSONObject("origin_user_info");
					bean.dblog_bean.origin_user_info_bean = new OriginUserInfoBean();
					if (origin_user_info.has("_id") && !origin_user_info.isNull("_id")) {
						bean.dblog_bean.origin_user_info_bean._id = origin_user_info.getInt("_id");
					}
					if (origin_user_info.has("nick_name") && !origin_user_info.isNull("nick_name")) {
						bean.dblog_bean.origin_user_info_bean.nick_name = origin_user_info.getString("nick_name");
					}
					if (origin_user_info.has("sex") && !origin_user_info.isNull("sex")) {
						bean.dblog_bean.origin_user_info_bean.sex = origin_user_info.getInt("sex");
					}
					if (origin_user_info.has("avatar_ver") && !origin_user_info.isNull("avatar_ver")) {
						bean.dblog_bean.origin_user_info_bean.avatar_ver = origin_user_info.getInt("avatar_ver");
					}
				}
				if (dblog.has("upper_user_info") && !dblog.isNull("upper_user_info")) {
					JSONObject upper_user_info = dblog.getJSONObject("upper_user_info");
					bean.dblog_bean.upper_user_info_bean = new UpperUserInfoBean();
					if (upper_user_info.has("_id") && !upper_user_info.isNull("_id")) {
						bean.dblog_bean.upper_user_info_bean._id = upper_user_info.getInt("_id");
					}
					if (upper_user_info.has("nick_name") && !upper_user_info.isNull("nick_name")) {
						bean.dblog_bean.upper_user_info_bean.nick_name = upper_user_info.getString("nick_name");
					}
					if (upper_user_info.has("sex") && !upper_user_info.isNull("sex")) {
						bean.dblog_bean.upper_user_info_bean.sex = upper_user_info.getInt("sex");
					}
					if (upper_user_info.has("avatar_ver") && !upper_user_info.isNull("avatar_ver")) {
						bean.dblog_bean.upper_user_info_bean.avatar_ver = upper_user_info.getInt("avatar_ver");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Dropping the partial bean means callers get either null or a bean in which every
			// present key was read without a type error.
			bean = null;
		}

		return bean;
	}

	/**
	 * Both flags default to false when their keys are missing.
	 */
	public static class DbgBean {
		public boolean faved;
		public boolean followed;
		public DblogBean dblog_bean;
	}

	public static class DblogBean {
		/**
		 * Five id fields default to -1: _id, article_id, forwardable_id, origin_dblog_id and
		 * user_id. Callers can tell a missing id from 0 this way, while counts and timestamps
		 * default to 0.
		 */
		public int _id = -1;
		public String _type;
		public int article_id = -1;
		public int comments_count;
		public List<Brain.UserInfoBean> ats;
		public String cover_image;
		public int created_at;
		public int created_via;
		public int forwardable_id = -1;
		public String forwardable_type;
		public int forwards_count;
		public int origin_dblog_id = -1;
		public String digest;
		public int favs_count;
		public boolean have_content;
		public boolean hidden = false;
		public List<String> tags;
		public int updated_at;
		public int user_id = -1;
		public UserInfoBean user_info_bean;
		public OriginUserInfoBean origin_user_info_bean;
		public UpperUserInfoBean upper_user_info_bean;
	}

	public static class UserInfoBean {
		public int _id;
		public String nick_name;
		public int sex;
		public int avatar_ver;
	}

	/**
	 * Adds no fields; this subclass and UpperUserInfoBean only give the origin and upper user
	 * records their own types over the same four fields.
	 */
	public static class OriginUserInfoBean extends UserInfoBean {
	}

	public static class UpperUserInfoBean extends UserInfoBean {
	}
}

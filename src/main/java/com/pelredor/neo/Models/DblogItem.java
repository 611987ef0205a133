/*
 * Parses one JSON object into a DblogItemBean with scalar fields, two tag lists and an optional
 * author record. A key is copied only if it is present and not null, and any JSONException makes
 * json2bean print it and return null. Besides copying values, the method derives tags_display from
 * tags. The UserInfoBean used here is this class's own nested type, separate from the one in Dbg.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DblogItem {
	
	public static DblogItemBean json2bean(JSONObject json) {

		DblogItemBean dblogitem_bean;

		try {
			dblogitem_bean = new DblogItemBean();

			if (json.has("_id") && !json.isNull("_id")) {
				dblogitem_bean._id = json.getInt("_id");
			}

			if (json.has("_type") && !json.isNull("_type")) {
				dblogitem_bean._type = json.getString("_type");
			}
			if (json.has("created_at") && !json.isNull("created_at")) {
				dblogitem_bean.created_at = json.getInt("created_at");
			}
			if (json.has("sort_value") && !json.isNull("sort_value")) {
				dblogitem_bean.sort_value = json.getString("sort_value");
			}
			if (json.has("created_via") && !json.isNull("created_via")) {
				dblogitem_bean.created_via = json.getInt("created_via");
			}
			if (json.has("digest") && !json.isNull("digest")) {
				dblogitem_bean.digest = json.getString("digest");
			}
			if (json.has("have_content") && !json.isNull("have_content")) {
				dblogitem_bean.have_content = json.getBoolean("have_content");
			}

			if (json.has("extended_tags") && !json.isNull("extended_tags")) {
				dblogitem_bean.extended_tags = StringTools.convertJarrToList(json.getJSONArray("extended_tags"));
			}

			if (json.has("cover_image") && !json.isNull("cover_image")) {
				dblogitem_bean.cover_image = json.getString("cover_image");
			}

			if (json.has("comments_count") && !json.isNull("comments_count")) {
				dblogitem_bean.comments_count = json.getInt("comments_count");
			}
			if (json.has("forwards_count") && !json.isNull("forwards_count")) {
				dblogitem_bean.forwards_count = json.getInt("forwards_count");
			}
			if (json.has("hidden") && !json.isNull("hidden")) {
				dblogitem_bean.hidden = json.getBoolean("hidden");
			}
			if (json.has("link") && !json.isNull("link")) {
				dblogitem_bean.link = json.getString("link");
			}
			if (json.has("title") && !json.isNull("title")) {
				dblogitem_bean.title = json.getString("title");
			}
			if (json.has("forward_id") && !json.isNull("forward_id")) {
				dblogitem_bean.forward_id = json.getInt("forward_id");
			}
			if (json.has("article_id") && !json.isNull("article_id")) {
				dblogitem_bean.article_id = json.getInt("article_id");
			}

			if (json.has("tags") && !json.isNull("tags")) {
				// tags_display is built only in this branch, so it is null whenever tags is; when
				// both exist they have the same order and length. Example: a 20-character tag
				// becomes its first 14 characters plus "...", 17 characters in all, while a tag of
				// exactly 14 characters is kept unchanged.
				dblogitem_bean.tags = StringTools.convertJarrToList(json.getJSONArray("tags"));
				dblogitem_bean.tags_display = new ArrayList<String>();
				for (String s : dblogitem_bean.tags) {
					if (s.length() > 14) {
						dblogitem_bean.tags_display.add(s.substring(0, 14) + "...");
					} else {
						dblogitem_bean.tags_display.add(s);
					}
				}
			}

			/** user_info * */
			if (json.has("user_info") && !json.isNull("user_info")) {
				JSONObject user_info = json.getJSONObject("user_info");
				dblogitem_bean.user_info_bean = new UserInfoBean();

				if (user_info.has("_id") && !user_info.isNull("_id")) {
					dblogitem_bean.user_info_bean._id = user_info.getInt("_id");
				}
				if (user_info.has("nick_name") && !user_info.isNull("nick_name")) {
					dblogitem_bean.user_info_bean.nick_name = user_info.getString("nick_name");
				}
				if (user_info.has("sex") && !user_info.isNull("sex")) {
					dblogitem_bean.user_info_bean.sex = user_info.getInt("sex");
				}
				if (user_info.has("avatar_ver") && !user_info.isNull("avatar_ver")) {
					dblogitem_bean.user_info_bean.avatar_ver = user_info.getInt("avatar_ver");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// Null signals a failed parse, and callers must check for it before use.
			dblogitem_bean = null;
		}

		return dblogitem_bean;
	}

	public static class DblogItemBean {
		/**
		 * json2bean never assigns fav_id, so a bean it returns keeps -1 here.
		 */
		public int fav_id = -1;
		public String title;
		public int created_at;
		public int created_via;
		/**
		 * Unlike Dbg.DblogBean, _id and article_id here default to 0 when their keys are missing.
		 */
		public int _id;
		public int article_id;
		public int comments_count;
		public String _type;
		public int forwards_count;
		public UserInfoBean user_info_bean;
		public String cover_image;
		public String link;
		public boolean hidden;
		public String sort_value;
		public List<String> tags;
		public List<String> tags_display; // tags cut to 14 characters for display
		public List<String> extended_tags;
		public String digest;
		public boolean have_content;
		public int forward_id;
	}

	public static class UserInfoBean {
		public int _id;
		public String nick_name;
		public int sex;
		public int avatar_ver;
	}
}

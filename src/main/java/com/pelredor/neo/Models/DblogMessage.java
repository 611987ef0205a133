/*
 * Copies the counters, ids, timestamps, read flag and tag list of one JSON object into a flat
 * DblogMessageBean. Each key is read only when it is present and not JSON null, which leaves 0,
 * false or null otherwise. A JSONException from a mistyped value makes json2bean print the stack
 * trace and return null.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DblogMessage {

	public static DblogMessageBean json2bean(JSONObject json) {

		DblogMessageBean bean;

		try {
			
			bean = new DblogMessageBean();
			
			if (json.has("_id") && !json.isNull("_id")) {
				bean._id = json.getInt("_id");
			}
			
			if (json.has("ats_count") && !json.isNull("ats_count")) {
				bean.ats_count = json.getInt("ats_count");
			}
			
			if (json.has("comments_count") && !json.isNull("comments_count")) {
				bean.comments_count = json.getInt("comments_count");
			}
			
			if (json.has("created_at") && !json.isNull("created_at")) {
				bean.created_at = json.getInt("created_at");
			}
			
			if (json.has("dblog_id") && !json.isNull("dblog_id")) {
				bean.dblog_id = json.getInt("dblog_id");
			}
			
			if (json.has("forwards_count") && !json.isNull("forwards_count")) {
				bean.forwards_count = json.getInt("forwards_count");
			}
			
			// The new_* counts are read from their own keys, not computed from the totals above.
			if (json.has("new_ats_count") && !json.isNull("new_ats_count")) {
				bean.new_ats_count = json.getInt("new_ats_count");
			}
			
			if (json.has("new_comments_count") && !json.isNull("new_comments_count")) {
				bean.new_comments_count = json.getInt("new_comments_count");
			}
			
			if (json.has("new_forwards_count") && !json.isNull("new_forwards_count")) {
				bean.new_forwards_count = json.getInt("new_forwards_count");
			}
			
			if (json.has("read") && !json.isNull("read")) {
				bean.read = json.getBoolean("read");
			}
			
			if (json.has("tags") && !json.isNull("tags")) {
				// tags stays null when the key is missing or null.
				bean.tags = StringTools.convertJarrToList(json.getJSONArray("tags"));
			}
			
			if (json.has("updated_at") && !json.isNull("updated_at")) {
				bean.updated_at = json.getInt("updated_at");
			}
			
			if (json.has("user_id") && !json.isNull("user_id")) {
				bean.user_id = json.getInt("user_id");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			bean = null;
		}

		return bean;
	}
	
	/**
	 * No field has a custom default, so a missing number reads as 0 and cannot be told apart from
	 * a real 0.
	 */
	public static class DblogMessageBean {
		public int _id;
		public int ats_count;
		public int comments_count;
		public int created_at;
		public int dblog_id;
		public int forwards_count;
		public int new_ats_count;
		public int new_comments_count;
		public int new_forwards_count;
		public boolean read;
		public List<String> tags;
		public int updated_at;
		public int user_id;
	}
}

/*
 * Parses a JSON object into a KPointsBean holding one tag and its list of correlated tags. Absent
 * or null keys leave those fields null, and a JSONException makes json2bean print it and return
 * null.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class KPoints {

	public static KPointsBean json2bean(JSONObject json) {

		KPointsBean bean;

		try {
			bean = new KPointsBean();
			
			if (json.has("correlated_tags") && !json.isNull("correlated_tags")) {
				bean.correlated_tags = StringTools.convertJarrToList(json.getJSONArray("correlated_tags"));
			}
			
			if (json.has("tag") && !json.isNull("tag")) {
				bean.tag = json.getString("tag");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			bean = null;
		}
		return bean;
	}

	public static class KPointsBean {
		public List<String> correlated_tags;
		public String tag;
		
	}
}

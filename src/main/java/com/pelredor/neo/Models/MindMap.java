/*
 * Builds a tree of MindMapBean nodes from nested JSON arrays, in which each array entry is an
 * object whose first key names a node. json2Bean creates a root with id 0 and parent -1, resets
 * the static count to 1, and lets pocessData recurse. Nodes are numbered in visit order, each
 * parent before its children. Child entries come from a "correlated_tags" array inside a node's
 * value.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MindMap {
	/**
	 * Shared across all calls; it holds the next id to assign and is reset by each json2Bean.
	 */
	private static int count = 0;
	
	public static MindMapBean json2Bean(JSONArray jarr) {
		MindMapBean mind_map_bean = new MindMapBean();
		try {
			mind_map_bean.id = 0;
			mind_map_bean.parent_id = -1;
			mind_map_bean.level = 0;
			mind_map_bean.group = 0;
			
			count = 1;
			
			// Example: [{"A":{"correlated_tags":[{"B":1}]}},{"C":0}] gives A id 1, level 1, group
			// 0; B id 2, level 2, parent 1, group 0, flag 1; and C id 3, level 1, group 1, flag 0.
			mind_map_bean = pocessData(jarr, mind_map_bean, 1, 0, -1);
			
		} catch (JSONException e) {
			// On a JSONException the root is still returned, holding whatever children were added
			// before the failure.
			e.printStackTrace();
		} 
		return mind_map_bean;
	}
	
	public static MindMapBean pocessData(JSONArray jarr, MindMapBean result, int level, int parent_id, int group) throws JSONException {
		result.tags = new ArrayList<MindMapBean>();
		
		final int len = jarr.length();
		for(int i=0; i<len; i++) {
			JSONObject json = jarr.getJSONObject(i);
			MindMapBean inner_bean = new MindMapBean();
			
			Iterator<String> keys = json.keys();
			String mykey = keys.next();		// only the first key of each entry is read
			inner_bean.name = mykey;
			inner_bean.display_name = mykey;
			
			inner_bean.id = count;
			inner_bean.level = level;
			inner_bean.parent_id = parent_id;
			// Top-level nodes take their array index as group and deeper nodes inherit their
			// parent's group. As a result, the -1 passed in from json2Bean is never stored.
			if(level<2) {
				inner_bean.group = i;
			} else {
				inner_bean.group = group;
			}
			count++;
			
			Object inner_obj = json.get(mykey);
			if(inner_obj instanceof JSONObject) {
				inner_bean.flag = StringTools.getValueFromJson((JSONObject)inner_obj, "flag", 0);
				if(((JSONObject)inner_obj).has("correlated_tags") && !((JSONObject)inner_obj).isNull("correlated_tags")) {
					JSONArray child_arr = ((JSONObject)inner_obj).getJSONArray("correlated_tags");
					pocessData(child_arr, inner_bean, level+1, inner_bean.id, inner_bean.group);
				}
			} else {
				// A value that is not an object is cast to Integer; any other type throws
				// ClassCastException, which the JSONException handler does not catch.
				inner_bean.flag = (Integer)inner_obj;
			}
			
			result.tags.add(inner_bean);			
		}
		
		return result;
	}

	public static class MindMapBean {
		public int id;
		public int group;	// top level tags in the whole tree
		public int level;
		public int flag;
		public int parent_id;
		public String name;
		public String display_name;
		public ArrayList<MindMapBean> tags;
	}
}

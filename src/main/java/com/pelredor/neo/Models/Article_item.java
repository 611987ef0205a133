/*
 * Maps one article JSON object to an Article_item_bean, copying each known key only when present
 * and not null, and returning null if a value has the wrong type.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把article页面中的文章抽出来
 */
public class Article_item {
    public static class Article_item_bean{
        public int _id;
        public String title;
        public String url;
        public String site_name;
        public String digest;
        public int created_at;
        /**
         * Filled through StringTools.convertJarrToList from the 'extended_tags' array; null when
         * the key is absent.
         */
        public List<String> extended_tags;
        /**
         * json2bean never sets this, so parsed items keep -1.
         */
        public int fav_id = -1;
    }

    public static Article_item_bean json2bean(JSONObject json){
        Article_item_bean bean = null;
        try{
            bean = new Article_item_bean();
            if(json.has("site_name") && !json.isNull("site_name")){ bean.site_name = json.getString("site_name"); }
            if(json.has("title") && !json.isNull("title")){ bean.title = json.getString("title");}
            if(json.has("url") && !json.isNull("url")){ bean.url = json.getString("url"); }
            if(json.has("created_at") && !json.isNull("created_at")){ bean.created_at = json.getInt("created_at"); }
            if(json.has("extended_tags") && !json.isNull("extended_tags")){ bean.extended_tags = StringTools.convertJarrToList(json.getJSONArray("extended_tags")); }
            if(json.has("_id") && !json.isNull("_id")){ bean._id = json.getInt("_id"); }
            if(json.has("digest") && !json.isNull("digest")){ bean.digest = json.getString("digest"); }
        }catch(JSONException e){e.printStackTrace(); bean = null;}
        return bean;
    }
}

/*
 * Converts user-card JSON into a BrainBean with a nested UserInfoBean. json2bean copies the
 * top-level keys and the 'user_info' object, and json2beanForSearch builds on it to add the
 * 'followed' flag. Keys that are missing or null keep Java defaults, and a wrong-typed value makes
 * the result null.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Brain {
    /**
     * has_unknown_new_followers, has_unread_msg and is_focus are not set by either parser and stay
     * false; followed is set only by json2beanForSearch.
     */
    public static class BrainBean{

        /**
         * user_info={"signature":"如果","sex":1,"_id":269,"avatar_ver":3}
         * has_unknown_new_followers=false
         * ui_position=20
         * position=4
         * has_unread_msg=false
         * recent_tags=["info","dntc-archive","1027c","archive","bkup"]
         * _id=269
         * contribute_coins=61
         * is_focus=true
         * created_at=1327577002
         */
        public UserInfoBean user_info_bean;
        public boolean has_unknown_new_followers;
        public int ui_position;
        public int position;
        public boolean has_unread_msg;
        public int _id;
        /**
         * Filled from the top-level 'coins' key.
         */
        public int contribute_coins;
        public boolean is_focus;
        public int created_at;
        public List<String> recent_tags;
        public boolean followed;
    }

    public static class UserInfoBean{
        public String nick_name;
        public String signature;
        public int sex;
        public int _id;
        public int avatar_ver;
        public int rank;
        /**
         * Comes from the 'coins' key inside 'user_info', apart from the top-level coins.
         */
        public int coins;
    }

    /**
     * Example: {"_id":269,"coins":61,"user_info":{"_id":269,"sex":1}} gives _id 269,
     * contribute_coins 61 and a user_info_bean with _id 269 and sex 1; the other fields stay 0,
     * false or null.
     */
    public static BrainBean json2bean(JSONObject json){
        BrainBean brainBean = null;
        try{
            brainBean = new BrainBean();
            JSONObject js;
            if(json.has("_id") && !json.isNull("_id")){ brainBean._id = json.getInt("_id"); }
            if(json.has("created_at") && !json.isNull("created_at")){brainBean.created_at = json.getInt("created_at"); }
            if(json.has("position") && !json.isNull("position")){ brainBean.position = json.getInt("position"); }
            if(json.has("ui_position") && !json.isNull("ui_position")){ brainBean.ui_position = json.getInt("ui_position"); }
            if(json.has("recent_tags") && !json.isNull("recent_tags")){
                JSONArray array = json.getJSONArray("recent_tags");
                brainBean.recent_tags = StringTools.convertJarrToList(array);
            }
            if(json.has("coins") && !json.isNull("coins")){ brainBean.contribute_coins = json.getInt("coins"); }
            if(json.has("user_info") && !json.isNull("user_info")){
                js = json.getJSONObject("user_info");
                // user_info_bean is created only when 'user_info' is present and not null, so
                // callers can find it null.
                brainBean.user_info_bean = new UserInfoBean();
                if(js.has("_id") && !js.isNull("_id")){ brainBean.user_info_bean._id = js.getInt("_id"); }
                if(js.has("nick_name") && !js.isNull("nick_name")){ brainBean.user_info_bean.nick_name = js.getString("nick_name"); }
                if(js.has("signature") && !js.isNull("signature")){ brainBean.user_info_bean.signature = js.getString("signature"); }
                if(js.has("sex") && !js.isNull("sex")){ brainBean.user_info_bean.sex = js.getInt("sex"); }
                if(js.has("avatar_ver") && !js.isNull("avatar_ver")){ brainBean.user_info_bean.avatar_ver = js.getInt("avatar_ver"); }
                if(js.has("rank") && !js.isNull("rank")){ brainBean.user_info_bean.rank = js.getInt("rank"); }
                if(js.has("coins") && !js.isNull("coins")){ brainBean.user_info_bean.coins = js.getInt("coins"); }
            }
        } catch(JSONException e){ e.printStackTrace(); brainBean = null; }
        return brainBean;
    }

    // Same as json2bean, plus the "followed" flag
    public static BrainBean json2beanForSearch(JSONObject json){
        BrainBean bean = null;
        try {
            // json2bean returns null on a bad type, and then the "followed" flag
            // is skipped and null is returned.
            bean = json2bean(json);
            if(bean != null && json.has("followed") && !json.isNull("followed")){bean.followed = json.getBoolean("followed");}
        } catch (JSONException e) { e.printStackTrace(); bean = null; }
        // A 'followed' value that is not a boolean also yields null, dropping the card parsed so
        // far.
        return bean;
    }
}

/*
 * Turns one JSON object into a message bean with ids, a creation time, text and an optional nested
 * user summary. Absent or null keys leave ints at 0 and strings null, and a missing "user_info"
 * leaves user_info_bean null.
 */
package com.pelredor.neo.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsMessage {

    public static class SmsMessageBean {
        public int _id;
        public int user_id;
        public int recipt_id;
        public int created_at;
        public String content;
        public UserInfoBean user_info_bean;
    }

    public static class UserInfoBean {
        public int _id;
        public int sex;
        public int avatar_ver;
        public String nick_name;
    }

    public static SmsMessageBean json2bean(JSONObject json){

        SmsMessageBean bean = null;
        try {

            bean = new SmsMessageBean();

            if (json.has("_id") && !json.isNull("_id"))
                bean._id = json.getInt("_id");

            if (json.has("content") && !json.isNull("content"))
                bean.content = json.getString("content");

            // getInt throws JSONException for a value that cannot be read as an int, which makes
            // the whole method return null.
            if (json.has("created_at") && !json.isNull("created_at"))
                bean.created_at = json.getInt("created_at");

            if (json.has("recipt_id") && !json.isNull("recipt_id"))
                bean.recipt_id = json.getInt("recipt_id");

            if (json.has("user_id") && !json.isNull("user_id"))
                bean.user_id = json.getInt("user_id");

            if (json.has("user_info") && !json.isNull("user_info")){

                JSONObject user_info = json.getJSONObject("user_info");

                // Created before its fields are read, so user_info_bean is non-null whenever
                // "user_info" holds an object, even an empty one.
                bean.user_info_bean = new UserInfoBean();

                if (user_info.has("_id") && !user_info.isNull("_id"))
                    bean.user_info_bean._id = user_info.getInt("_id");

                if (user_info.has("nick_name") && !user_info.isNull("nick_name"))
                    bean.user_info_bean.nick_name = user_info.getString("nick_name");

                if (user_info.has("sex") && !user_info.isNull("sex"))
                    bean.user_info_bean.sex = user_info.getInt("sex");

                if (user_info.has("avatar_ver") && !user_info.isNull("avatar_ver"))
                    bean.user_info_bean.avatar_ver = user_info.getInt("avatar_ver");
            }

        } catch (JSONException e){
            e.printStackTrace();
            // Drops the partly filled bean, so callers get either every field the JSON supplied or
            // null, never a mix.
            bean = null;
        }

        return bean;
    }
}

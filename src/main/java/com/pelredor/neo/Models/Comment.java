/*
 * Parses one comment JSON object into a CommentBean with three kinds of nested user data: the
 * 'ats' array becomes a list of Brain.UserInfoBean, 'user_info' a Comment.UserInfoBean and
 * 'comment_user_info' a CommentUserInfoBean. Each key is copied only when present and not null, so
 * absent parts stay at Java defaults or null. A wrong-typed value anywhere, including inside a
 * nested object or an array element, makes json2bean return null.
 */
package com.pelredor.neo.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * comment页面
 */
public class Comment {
    public static class CommentBean{
        /**
         * _id=286
         * _type=Comment
         * ats=[{"sex":1,"_id":182,"avatar_ver":13}]
         * comment_user_info={"sex":1,"_id":182,"avatar_ver":13}
         * content=哈哈
         * created_at=1447462031
         * dblog_id=1209
         * updated_at=1447462031
         * user_id=1
         * user_info={"sex":0,"_id":1,"avatar_ver":4}
         */
        public int _id;
        public String _type;
        /**
         * Uses Brain.UserInfoBean, whose signature, rank and coins fields this parser leaves
         * unset.
         */
        public List<Brain.UserInfoBean> ats;
        public CommentUserInfoBean comment_user_info_bean;
        public String content;
        public int created_at;
        public int dblog_id;
        public int updated_at;
        public int user_id;
        public UserInfoBean user_info_bean;
    }
    /**
     * UserInfoBean and CommentUserInfoBean carry the same four fields and are filled by the same
     * key checks, from 'user_info' and 'comment_user_info' respectively.
     */
    public static class UserInfoBean{
        public String nick_name;
        public int sex;
        public int _id;
        public int avatar_ver;
    }
    public static class CommentUserInfoBean{
        public String nick_name;
        public int sex;
        public int _id;
        public int avatar_ver;
    }
    /**
     * Example: {"_id":286,"ats":[{"_id":182,"sex":1}],"content":"hi"} gives _id 286, one entry in
     * ats with _id 182 and sex 1, content "hi", and null user_info_bean and
     * comment_user_info_bean.
     */
    public static CommentBean json2bean(JSONObject json){
        CommentBean commentBean = null;
        try {
            commentBean = new CommentBean();
            UserInfoBean userInfoBean;
            CommentUserInfoBean comment_user_info;
            JSONArray jarr;
            JSONObject js;
            Brain.UserInfoBean uib;

            if(json.has("_id") && !json.isNull("_id")){ commentBean._id = json.getInt("_id"); }
            if(json.has("_type") && !json.isNull("_type")){ commentBean._type = json.getString("_type"); }
            if(json.has("ats") && !json.isNull("ats")){
                // The list is created even for an empty array, so ats is empty rather than null
                // when the key is present; it is null only when 'ats' is missing or null.
                commentBean.ats = new ArrayList<>();
                jarr = json.getJSONArray("ats");
                int len = jarr.length();
                for(int i=0; i<len; i++){
                    uib = new Brain.UserInfoBean();
                    // Each element must be an object; anything else throws and the whole comment
                    // is returned as null.
                    js = jarr.getJSONObject(i);
                    if(js.has("nick_name") && !js.isNull("nick_name")){ uib.nick_name = js.getString("nick_name"); }
                    if(js.has("sex") && !js.isNull("sex")){ uib.sex = js.getInt("sex"); }
                    if(js.has("avatar_ver") && !js.isNull("avatar_ver")){ uib.avatar_ver = js.getInt("avatar_ver"); }
                    if(js.has("_id") && !js.isNull("_id")){ uib._id = js.getInt("_id"); }
                    commentBean.ats.add(uib);
                }
            }

            if(json.has("content") && !json.isNull("content")){ commentBean.content = json.getString("content"); }
            if(json.has("created_at") && !json.isNull("created_at")){ commentBean.created_at = json.getInt("created_at"); }
            if(json.has("dblog_id") && !json.isNull("dblog_id")){ commentBean.dblog_id = json.getInt("dblog_id"); }
            if(json.has("updated_at") && !json.isNull("updated_at")){ commentBean.updated_at= json.getInt("updated_at"); }
            if(json.has("user_id") && !json.isNull("user_id")){ commentBean.user_id = json.getInt("user_id"); }
            if(json.has("user_info") && !json.isNull("user_info")){
                userInfoBean = new UserInfoBean();
                js = json.getJSONObject("user_info");
                if(js.has("_id") && !js.isNull("_id")){ userInfoBean._id = js.getInt("_id"); }
                if(js.has("nick_name") && !js.isNull("nick_name")){ userInfoBean.nick_name = js.getString("nick_name"); }
                if(js.has("sex") && !js.isNull("sex")){ userInfoBean.sex = js.getInt("sex"); }
                if(js.has("avatar_ver") && !js.isNull("avatar_ver")){ userInfoBean.avatar_ver = js.getInt("avatar_ver"); }
                commentBean.user_info_bean = userInfoBean;
            }
            if(json.has("comment_user_info") && !json.isNull("comment_user_info")){
                comment_user_info = new CommentUserInfoBean();
                js = json.getJSONObject("comment_user_info");
                if(js.has("_id") && !js.isNull("_id")){ comment_user_info._id = js.getInt("_id"); }
                if(js.has("nick_name") && !js.isNull("nick_name")){comment_user_info.nick_name = js.getString("nick_name"); }
                if(js.has("sex") && !js.isNull("sex")){ comment_user_info.sex = js.getInt("sex"); }
                if(js.has("avatar_ver") && !js.isNull("avatar_ver")){ comment_user_info.avatar_ver = js.getInt("avatar_ver"); }
                commentBean.comment_user_info_bean = comment_user_info;
            }
        } catch (JSONException e) { e.printStackTrace(); commentBean = null; }
        return commentBean;
    }
}

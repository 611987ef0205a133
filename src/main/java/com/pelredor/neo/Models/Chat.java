/*
 * Parses one chat message from JSON into a ChatBean, copying _id, content, created_at, recipt_id
 * and user_id when each is present and not null.
 */
package com.pelredor.neo.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * chat页面
 */
public class Chat {
    public static class ChatBean{
        /**
         * _id=36143
         * content=你在干嘛？
         * created_at=1446457044
         * recipt_id=1
         * user_id=178
         */
        public int _id;
        public String content;
        public int created_at;    // 时间戳
        public int recipt_id;
        public int user_id;
    }

    /**
     * Missing or null keys leave 0 or null; a value of the wrong type makes the result null
     * instead of a half-filled bean.
     */
    public static ChatBean json2bean(JSONObject json){
        ChatBean chatBean = null;
        try {
            chatBean = new ChatBean();
            if(json.has("_id") && !json.isNull("_id")){ chatBean._id = json.getInt("_id"); }
            if(json.has("content") && !json.isNull("content")){ chatBean.content = json.getString("content"); }
            if(json.has("created_at") && !json.isNull("created_at")){ chatBean.created_at = json.getInt("created_at"); }
            if(json.has("recipt_id") && !json.isNull("recipt_id")){ chatBean.recipt_id = json.getInt("recipt_id"); }
            if(json.has("user_id") && !json.isNull("user_id")){ chatBean.user_id = json.getInt("user_id"); }
        } catch (JSONException e) { e.printStackTrace(); chatBean = null; }
        return chatBean;
    }
}

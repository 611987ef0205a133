/*
 * Turns one JSON object holding a 'faved' flag and a nested 'article' object into an ArtclBean
 * whose article_bean carries the article fields. Each key is read only if present and not null, so
 * absent keys keep Java defaults (false, 0, null), and a value of the wrong type makes the whole
 * result null.
 */
package com.pelredor.neo.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * artcl页面
 */
public class Artcl {
    /**
     * One entry: whether it is faved, plus its article; article_bean stays null when the JSON has
     * no 'article' object.
     */
    public static class ArtclBean{
        /**
         * message=null
         * article={"site_name":"v2ex.com",
         *          "digest":"第一次听到这个标题就很喜欢··，在后来听了几次音乐后，发现钢琴、吉他等乐器之外，
         *                  对人声也是很钟爱··，欢迎推荐：）",
         *          "_id":34370,
         *          "title":"欢迎推荐一些包含人声的纯音乐",
         *          "cover_image":false,
         *          "created_at":1446684130,
         *          "dblogs_count":0,
         *          "dblogs_favs_count":0,
         *          "url":"https://www.v2ex.com/t/234017"}
         * faved=false
         */
        public boolean faved;
    /**
     * site_name=v2ex.com
     * digest=第一次听到这个标题就很喜欢··，在后来听了几次音乐后，发现钢琴、吉他等乐器之外，对人声也是很钟爱··，欢迎推荐：）
     * _id=34370
     * title=欢迎推荐一些包含人声的纯音乐
     * cover_image=false
     * created_at=1446684130
     * dblogs_count=0
     * dblogs_favs_count=0
     * url=https://www.v2ex.com/t/234017
    */
        public ArticleBean article_bean;
    }

    public static class ArticleBean{
        public int _id;
        public boolean cover_image;
        public int created_at;
        public int dblogs_count;
        public int favs_count;
        public String title;
        public String url;
        public String site_name;
        public String digest;
    }

    /**
     * Example: {"faved":true} gives faved true and article_bean null, while
     * {"article":{"_id":"x"}} fails on getInt and returns null.
     */
    public static ArtclBean json2bean(JSONObject json){
        ArtclBean artclBean = null;
        try{
            artclBean = new ArtclBean();
            JSONObject js;
            if(json.has("faved") && !json.isNull("faved")){ artclBean.faved = json.getBoolean("faved"); }
            if(json.has("article") && !json.isNull("article")){
                js = json.getJSONObject("article");
                // Each ArtclBean holds its own article_bean.
                artclBean.article_bean = new ArticleBean();
                if(js.has("site_name") && !js.isNull("site_name")){ artclBean.article_bean.site_name = js.getString("site_name"); }
                if(js.has("digest") && !js.isNull("digest")){ artclBean.article_bean.digest = js.getString("digest"); }
                if(js.has("_id") && !js.isNull("_id")){ artclBean.article_bean._id = js.getInt("_id"); }
                if(js.has("title") && !js.isNull("title")){ artclBean.article_bean.title = js.getString("title"); }
                if(js.has("cover_image") && !js.isNull("cover_image")){ artclBean.article_bean.cover_image = js.getBoolean("cover_image"); }
                if(js.has("created_at") && !js.isNull("created_at")){ artclBean.article_bean.created_at = js.getInt("created_at"); }
                if(js.has("dblogs_count") && !js.isNull("dblogs_count")){ artclBean.article_bean.dblogs_count = js.getInt("dblogs_count"); }
                // The JSON key 'dblogs_favs_count' lands in the shorter field favs_count.
                if(js.has("dblogs_favs_count") && !js.isNull("dblogs_favs_count")){ artclBean.article_bean.favs_count = js.getInt("dblogs_favs_count"); }
                if(js.has("url") && !js.isNull("url")){ artclBean.article_bean.url = js.getString("url"); }
            }
        } catch (JSONException e){ e.printStackTrace(); artclBean = null; }
        return artclBean;
    }
}

/*
 * Copies upload_token, space and key from a JSON object into a bean; absent or null keys stay
 * null.
 */
package com.pelredor.neo.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class QiniuToken {

    public static class QiniuTokenBean {
        public String upload_token;
        public String space;
        public String key;
    }

    public static QiniuTokenBean json2bean(JSONObject json){

        QiniuTokenBean bean = null;
        try {

            bean = new QiniuTokenBean();

            if (json.has("upload_token") && !json.isNull("upload_token"))
                bean.upload_token = json.getString("upload_token");

            if (json.has("space") && !json.isNull("space"))
                bean.space = json.getString("space");

            if (json.has("key") && !json.isNull("key"))
                bean.key = json.getString("key");

        } catch (JSONException e){
            e.printStackTrace();
            // Discards fields already read; a null json throws a NullPointerException, which this
            // catch does not handle.
            bean = null;
        }

        return bean;
    }
}

/*
 * Turns user JSON into beans in two shapes. json2bean reads a wrapper with follow fields and a
 * nested "user" object holding the full profile, while json2beanForSignIn reads a flat profile
 * with fewer fields. They differ on failure: json2bean returns null on any JSONException, and
 * json2beanForSignIn returns whatever it read up to that point. Both copy a key only when it is
 * present and not null, so absent keys keep Java defaults, or 1 for rank.
 */
package com.pelredor.neo.Models;

import com.pelredor.neo.Utils.StringTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Users {

    /**
     * The wrapper fields sit beside the nested profile; user_bean stays null when "user" is absent
     * or null.
     */
    public static class UsersBean {
        public boolean followed;
        public int followees_status;
        public int followers_status;
        public UserBean user_bean;
    }

    public static class UserBean {
        public int _id;
        public int comments_count;
        public int created_at;
        public int dblogs_count;
        public int followers_count;
        public int followees_count;
        public String mobile_number;
        public String email;
        public String nick_name;
        public String signature;
        public int dblog_favs_count;
        public int article_favs_count;
        public int sex;
        public int avatar_ver;
        public int status;
        public boolean have_invited_friends;
        public String third_party;
        public String third_party_id;
        /**
         * Starts at 1, not 0, so a bean whose JSON lacks rank, and every bean from
         * json2beanForSignIn, reports rank 1.
         */
        public int rank = 1;
        public int base_rank;
        public int bonus_rank;
        public int coins;
        /**
         * Filled only by json2bean, through StringTools.convertJarrToList; otherwise null.
         */
        public List<String> recent_tags;
    }

    /**
     * Unlike json2bean this never returns null. On an error it returns the bean filled up to the
     * key that failed. It reads only a subset of fields and leaves signature, avatar_ver, status,
     * the third_party fields, the ranks and recent_tags at their defaults.
     */
    public static UserBean json2beanForSignIn(JSONObject json) {

            // Created outside the try so the partly filled bean survives a JSONException and is
            // still returned.
            UserBean user_bean = new UserBean();

            try {
                // Order matters on failure: a bad "email" value leaves the fields read before it
                // set, while the counts after it, nick_name, sex, have_invited_friends and coins
                // keep their defaults.
                if (json.has("_id") && !json.isNull("_id"))
                    user_bean._id = json.getInt("_id");

                if (json.has("article_favs_count") && !json.isNull("article_favs_count"))
                    user_bean.article_favs_count = json.getInt("article_favs_count");

                if (json.has("comments_count") && !json.isNull("comments_count"))
                    user_bean.comments_count = json.getInt("comments_count");

                if (json.has("created_at") && !json.isNull("created_at"))
                    user_bean.created_at = json.getInt("created_at");

                if (json.has("dblog_favs_count") && !json.isNull("dblog_favs_count"))
                    user_bean.dblog_favs_count = json.getInt("dblog_favs_count");

                if (json.has("dblogs_count") && !json.isNull("dblogs_count"))
                    user_bean.dblogs_count = json.getInt("dblogs_count");

                if (json.has("email") && !json.isNull("email"))
                    user_bean.email = json.getString("email");

                if (json.has("followees_count") && !json.isNull("followees_count"))
                    user_bean.followees_count = json.getInt("followees_count");

                if (json.has("followers_count") && !json.isNull("followers_count"))
                    user_bean.followers_count = json.getInt("followers_count");

                if (json.has("mobile_number") && !json.isNull("mobile_number"))
                    user_bean.mobile_number = json.getString("mobile_number");

                if (json.has("nick_name") && !json.isNull("nick_name"))
                    user_bean.nick_name = json.getString("nick_name");

                if (json.has("sex") && !json.isNull("sex"))
                    user_bean.sex = json.getInt("sex");

                if (json.has("have_invited_friends") && !json.isNull("have_invited_friends"))
                    user_bean.have_invited_friends = json.getBoolean("have_invited_friends");

                if (json.has("coins") && !json.isNull("coins"))
                    user_bean.coins = json.getInt("coins");

            } catch (JSONException e) {

                // Only logged; the caller cannot tell a partial bean from a full one.
                e.printStackTrace();
            }

        return user_bean;
    }

    public static UsersBean json2bean(JSONObject json) {

        // Stays null if the try fails; the catch nulls it again because it has already been
        // assigned by then.
        UsersBean bean = null;

        try {

            bean = new UsersBean();

            if (json.has("followed") && !json.isNull("followed"))
                bean.followed = json.getBoolean("followed");

            if (json.has("followees_status") && !json.isNull("followees_status"))
                bean.followees_status = json.getInt("followees_status");

            if (json.has("followers_status") && !json.isNull("followers_status"))
                bean.followers_status = json.getInt("followers_status");

            if (json.has("user") && !json.isNull("user")) {

                JSONObject user = json.getJSONObject("user");
                // Created before any profile key is read, so user_bean is non-null whenever "user"
                // holds an object, even an empty one.
                bean.user_bean = new UserBean();

                if (user.has("_id") && !user.isNull("_id"))
                    bean.user_bean._id = user.getInt("_id");

                if (user.has("comments_count") && !user.isNull("comments_count"))
                    bean.user_bean.comments_count = user.getInt("comments_count");

                if (user.has("created_at") && !user.isNull("created_at"))
                    bean.user_bean.created_at = user.getInt("created_at");

                if (user.has("dblogs_count") && !user.isNull("dblogs_count"))
                    bean.user_bean.dblogs_count = user.getInt("dblogs_count");

                if (user.has("email") && !user.isNull("email"))
                    bean.user_bean.email = user.getString("email");

                if (user.has("followees_count") && !user.isNull("followees_count"))
                    bean.user_bean.followees_count = user.getInt("followees_count");

                if (user.has("followers_count") && !user.isNull("followers_count"))
                    bean.user_bean.followers_count = user.getInt("followers_count");

                if (user.has("mobile_number") && !user.isNull("mobile_number"))
                    bean.user_bean.mobile_number = user.getString("mobile_number");

                if (user.has("nick_name") && !user.isNull("nick_name"))
                    bean.user_bean.nick_name = user.getString("nick_name");

                if (user.has("signature") && !user.isNull("signature"))
                    bean.user_bean.signature = user.getString("signature");

                if (user.has("dblog_favs_count") && !user.isNull("dblog_favs_count"))
                    bean.user_bean.dblog_favs_count = user.getInt("dblog_favs_count");

                if (user.has("article_favs_count") && !user.isNull("article_favs_count"))
                    bean.user_bean.article_favs_count = user.getInt("article_favs_count");

                if (user.has("sex") && !user.isNull("sex"))
                    bean.user_bean.sex = user.getInt("sex");

                if (user.has("avatar_ver") && !user.isNull("avatar_ver"))
                    bean.user_bean.avatar_ver = user.getInt("avatar_ver");

                if (user.has("status") && !user.isNull("status"))
                    bean.user_bean.status = user.getInt("status");

                if (user.has("third_party") && !user.isNull("third_party"))
                    bean.user_bean.third_party = user.getString("third_party");

                if (user.has("third_party_id") && !user.isNull("third_party_id"))
                    bean.user_bean.third_party_id = user.getString("third_party_id");

                // getJSONArray throws if recent_tags is not an array, which turns the whole result
                // into null.
                if (user.has("recent_tags") && !user.isNull("recent_tags"))
                    bean.user_bean.recent_tags = StringTools.convertJarrToList(user.getJSONArray("recent_tags"));

                // Overwrites the default of 1 only when the key is present and not null.
                if (user.has("rank") && !user.isNull("rank"))
                    bean.user_bean.rank = user.getInt("rank");

                if (user.has("base_rank") && !user.isNull("base_rank"))
                    bean.user_bean.base_rank = user.getInt("base_rank");

                if (user.has("bonus_rank") && !user.isNull("bonus_rank"))
                    bean.user_bean.bonus_rank = user.getInt("bonus_rank");

                if (user.has("coins") && !user.isNull("coins"))
                    bean.user_bean.coins = user.getInt("coins");

                if (user.has("have_invited_friends") && !user.isNull("have_invited_friends"))
                    bean.user_bean.have_invited_friends = user.getBoolean("have_invited_friends");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Drops the partial bean, including follow fields read before the failure.
            bean = null;
        }

        return bean;
    }
}

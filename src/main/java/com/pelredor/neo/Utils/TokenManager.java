/*
 * Keeps the sign-in token fresh. refreshToken trusts the stored expiry when it is more than ten
 * minutes away; otherwise it posts the stored token to the refresh endpoint and saves the new
 * token, uid and expiry. Success is reported through TokenRefresh and recorded in tokenstatus,
 * while failure opens LoginActivity for a result instead.
 */
package com.pelredor.neo.utils;

import android.app.Activity;
import android.content.Intent;

import com.pelredor.neo.LoginActivity;
import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the user's login token.
 */
public class TokenManager {

    /**
     * Request code for the login screen; the calling activity receives it in onActivityResult when
     * a refresh fails.
     */
    public static final int REQCODE_LOGIN = 9001;

    public static final int INVALID_TOKEN = -1;
    public static final int EXPIRE_TOKEN = 1;
    public static final int VALID_TOKEN = 2;

    /**
     * Starts invalid and is changed to VALID_TOKEN only here or through setTokenstatus.
     */
    private int tokenstatus = INVALID_TOKEN;

    public interface TokenRefresh {
        public void afterRefreshToken(int tokenstatus);
    }

    public void refreshToken(final Activity ac){
        refreshToken(ac, null);
    }

    public void refreshToken(final Activity ac, final TokenRefresh trf){
        final MyApp myApp = (MyApp)ac.getApplicationContext();
        long expire = myApp.getLong(R.string.key_user_expire);
        // On this branch the callback runs synchronously; ten minutes is 600000 ms measured
        // against the current time.
        if (expire > 0 && (expire - System.currentTimeMillis()) > 10 * 60 * 1000) {
            //token is not expire within 10 minutes.
            tokenstatus = VALID_TOKEN;
            if (trf != null) {
                trf.afterRefreshToken(tokenstatus);
            }
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", myApp.getStr(R.string.key_user_token));
            params.put("fr", "2");
            params.put("uuid", Util.getUUID(ac));
            myApp.postData("https://api.notes-app.example/account/refreshtoken", params, new MyApp.ReqListenner() {
                @Override
                public void finish(JSONObject response) {
                    try {
                        myApp.setStr(R.string.key_user_token, response.getString("tokenid"));
                        myApp.setStr(R.string.key_user_uid, response.getString("uid"));
                        // The callback fires before tokenstatus is updated, so a getTokenstatus
                        // call made inside it still returns the previous value.
                        myApp.setLong(R.string.key_user_expire, response.getLong("expire"));
                        if (trf != null) {
                            trf.afterRefreshToken(VALID_TOKEN);
                        }
                        tokenstatus = VALID_TOKEN;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed response is handled like a request error: the callback is
                        // not called and tokenstatus is left as it was.
                        Intent it = new Intent(ac, LoginActivity.class);
                        it.putExtra("needresult", true);
                        ac.startActivityForResult(it, REQCODE_LOGIN);
                    }
                }

                @Override
                public void error() {
                    Intent it = new Intent(ac, LoginActivity.class);
                    it.putExtra("needresult", true);
                    ac.startActivityForResult(it, REQCODE_LOGIN);
                }
            });
        }
    }

    public int getTokenstatus() {
        return tokenstatus;
    }

    public void setTokenstatus(int tokenstatus) {
        this.tokenstatus = tokenstatus;
    }

}

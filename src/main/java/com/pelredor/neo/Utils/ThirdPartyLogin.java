/*
 * Signs a user in through a third-party account: login packs the account id, provider name,
 * nickname and avatar URL into a JSON POST, and the outcome comes back through this same object's
 * RequestCallback methods. Each callback turns its result into a Message for the Handler built in
 * the constructor, so storing the provider name and switching screens run on the thread that
 * created the object. On success the profile is saved, HomeActivity is started and a broadcast
 * asks the login and register pages to close. Any failure shows a tip instead.
 */
package com.pelredor.neo.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.pelredor.neo.App;
import com.pelredor.neo.HomeActivity;
import com.pelredor.neo.Models.Users;
import com.pelredor.neo.R;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登陆
 */

public class ThirdPartyLogin implements WebUtils.RequestCallback {

    /**
     * Message codes for the handler; the success code is also the request code given to WebUtils.
     */
    public static final int REQUEST_LOGIN_VIA_THIRD_PARTY = 233;
    public static final int REQUEST_LOGIN_VIA_THIRD_PARTY_FAIL = 332;

    private App app;
    private Context context;
    private Handler handler;

    /**
     * new Handler() binds to the Looper of the calling thread, so this object must be built on a
     * thread that has one, normally the main thread.
     */
    @SuppressLint("HandlerLeak")
    public ThirdPartyLogin(Context context) {
        this.context = context;
        this.app = (App)(context.getApplicationContext());

        this.handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case REQUEST_LOGIN_VIA_THIRD_PARTY:
                        // Navigation happens only when the context is an Activity; with any other
                        // context the message is dropped, though the profile was already saved in
                        // requsetOnSuccess.
                        if(context instanceof Activity){
                            // obj is the value of the request's "others" header; toString throws
                            // if that header was absent.
                            String third_party_name =  msg.obj.toString();
                            app.setStr(R.string.key_third_party, third_party_name);
                            context.startActivity(new Intent(context, HomeActivity.class));

                            //发一个广播，通知关闭登录页和注册页
                            Intent intent = new Intent();
                            // Only receivers registered for this exact action string are told to
                            // close.
                            intent.setAction("close login and register");
                            context.sendBroadcast(intent);
                        }
                        break;
                    case REQUEST_LOGIN_VIA_THIRD_PARTY_FAIL:
                        app.Tip(R.string.tip_third_party_fail);
                        break;

                    default:break;
                }
            }
        };
    }

    /**
     * 发起第三方登录请求
     * @param third_party_id  第三方登录唯一id
     * @param nick_name  昵称
     * @param avatar_url 头像url
     */
    public void login(String third_party_id, String third_party_name,
                      String avatar_url, String nick_name){
        try {
            JSONObject json = new JSONObject();
            json.put("third_party", third_party_name);
            json.put("third_party_id", third_party_id);
            json.put("nick_name", nick_name);
            json.put("avatar_url", avatar_url);

            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "post";
            params.url = "user/session/via_third_party";
            params.data = json;
            // The provider name rides along with the request so the success callback can read it
            // back from the "others" header.
            params.others = third_party_name;
            params.request_code = REQUEST_LOGIN_VIA_THIRD_PARTY;
            WebUtils.getInstance(context).sendRequest(params, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求成功的回调
     */
    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        // The message is obtained before parsing so that both the success path and the
        // parse-failure path can send it.
        Message msg = handler.obtainMessage();
        try {
            JSONObject json = new JSONObject(result);
            // The profile is stored on the callback's thread, before the handler opens the home
            // screen.
            Users.UserBean user = Users.json2beanForSignIn(json);
            AccountManager.setUserProfile(user, app);

            msg.what = REQUEST_LOGIN_VIA_THIRD_PARTY;
            msg.obj = call.request().headers().get("others"); //获取第三方登录的类型
            msg.sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
            msg.what = REQUEST_LOGIN_VIA_THIRD_PARTY_FAIL;
            msg.sendToTarget();
        }

        return false;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        Message msg = handler.obtainMessage();
        msg.what = REQUEST_LOGIN_VIA_THIRD_PARTY_FAIL;
        msg.sendToTarget();
        return false;
    }

}

/*
 * Allows only one verification-code request per countdown window and shows the remaining seconds
 * on a TextView. requestForCode sends the POST only while no countdown is running, then starts
 * one. A Timer thread ticks once a second and posts messages to a Handler, which updates the text
 * on the thread that built the manager. The is_waiting_for_code flag is shared by both threads:
 * startTimework sets it and the timer task clears it when the count reaches zero.
 */
package com.pelredor.neo.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 控制超时内只能请求一次验证码的管理器
 */

public class VerifyCodeTimeoutManager {

    public static final int TIME_OUT = 723;
    public static final int UPDATE_TIMER = 823;

    /**
     * True from startTimework until the countdown reaches zero.
     */
    private boolean is_waiting_for_code;
    private TextView tv_timer;
    private Handler handler;

    /**
     *
     * @param tv_timer  倒计时的TextView
     */
    public VerifyCodeTimeoutManager(TextView tv_timer){
        this.tv_timer = tv_timer;
        this.is_waiting_for_code = is_waiting_for_code;

        // Binds to the constructing thread's Looper; the TextView is touched only here, so the
        // manager should be created on the UI thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case UPDATE_TIMER:
                        if(tv_timer != null){
                            // arg1 holds the seconds left, e.g. 60 shows "60s".
                            tv_timer.setText(msg.arg1 +"s");
                        }
                        break;
                    case TIME_OUT:
                        if(tv_timer != null){
                            tv_timer.setText(R.string.get_validate_code);
                        }
                        break;
                    default:break;
                }
            }
        };
    }

    public boolean isWaitingForCode(){
        return is_waiting_for_code;
    }

    /**
     * @param max_seconds  间隔的秒数，比如验证码规定60秒后才可以再次申请，且数据每秒倒计时一下更新到页面上
     * @return  是否能成功请求，已经在超时时间里了则无法发送请求
     */
    public boolean requestForCode(Context context,
                                  WebUtils.RequestCallback callback,
                                  String url,
                                  JSONObject json,
                                  int request_code,
                                  int max_seconds){
        // While a countdown runs this returns false, sends nothing and never invokes the callback.
        if(!is_waiting_for_code){ //未超过时间才可以发请求重新申请验证码
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "post";
            params.url = url;
            params.request_code = request_code;
            params.data = json;
            WebUtils.getInstance(context).sendRequest(params, callback);

            // The countdown starts as soon as the request is handed off, whatever its later
            // outcome.
            startTimework(max_seconds);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calling this while a countdown is running starts a second Timer alongside the first.
     */
    public void startTimework(final int max_seconds){

        is_waiting_for_code = true;

        final Timer timer = new Timer(false);
        TimerTask timer_task = new TimerTask() {
            // Trace for max_seconds = 3: the runs at 0 s, 1 s and 2 s show 3s, 2s and 1s, and the
            // run at 3 s sees 0, clears the flag and restores the text. A negative value matches
            // neither branch, so max_seconds must be 0 or more.
            int count = max_seconds;
            @Override
            public void run() {
                if((count > 0)){
                    Message msg = handler.obtainMessage();
                    msg.what = UPDATE_TIMER;
                    msg.arg1 = count;
                    handler.sendMessage(msg);
                    count--;
                } else if(count == 0) {
                    is_waiting_for_code = false;
                    handler.sendEmptyMessage(TIME_OUT);
                    // This cancels the Timer, which also ends its thread.
                    timer.cancel();
                }
            }
        };
        // First run at once, then every 1000 ms on a non-daemon Timer thread.
        timer.schedule(timer_task, 0, 1000);
    }

}

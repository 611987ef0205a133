/*
 * Base for dialogs whose requests go through WebUtils. requsetOnSuccess turns the server's refusal
 * strings into handler messages carrying the request code, and handleWebMessage maps those message
 * codes onto overlay_manager tips. Neither handler nor overlay_manager is set here, so a subclass
 * must assign both before a request finishes.
 */
package com.pelredor.neo.Dialogs;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelredor.neo.App;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

/**
 * 向RAPI服务器发送request的DialogFragment的基类。
 */
public class BaseWebDialogFragment extends BaseDialogFragment implements WebUtils.RequestCallback {

    public static final int HIDE_OVERLAY_WHEN_SUCCESS = 1;  // 请求成功后应当将弹出层隐藏
    public static final int HIDE_OVERLAY_WHEN_ERROR = 2;    // 请求失败后应当将弹出层隐藏
    public static final int SHOW_NO_MORE_MESSAGE = 3;       // 没有更多数据时，弹出层显示提示信息
    public static final int SHOW_EMPTY_MESSAGE = 4;
    public static final int ERROR_DUPLICATE = 5;
    public static final int ERROR_NOT_EXIST = 6;
    public static final int ERROR_NO_RIGHT = 7;


    Handler handler;

    App app;


    public OverlayManager overlay_manager;

    public OverlayMessage overlay_message;


    public void handleWebMessage(Message msg){

        // arg1 carries the request code, so the overlay can pick the text for that particular
        // request.
        int request_code = msg.arg1;

        // Codes not listed here, including both HIDE_OVERLAY codes, do nothing.
        switch (msg.what){
            case SHOW_NO_MORE_MESSAGE:
                overlay_manager.showTip(
                        overlay_manager.getNoMoreMessage(request_code));
                break;
            case SHOW_EMPTY_MESSAGE:
                overlay_manager.showTip(overlay_manager.getEmptyMessage(request_code));
                break;
            case ERROR_DUPLICATE:
                overlay_manager.showDuplicateMessage(request_code);
                break;
            case ERROR_NOT_EXIST:
                overlay_manager.showNotExistMessage(request_code);
                break;
            case ERROR_NO_RIGHT:
                overlay_manager.showNoRightMessage(request_code);
                break;
        }

    }


    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {

        // An empty result or "SERVER_ERROR" returns false and posts no message.
        if (TextUtils.isEmpty(result) || result.equals("SERVER_ERROR")){
            return false;
        }else{

            Message msg = handler.obtainMessage();

            msg.arg1 = request_code;

            // For example, "ERROR_NO_RIGHT" posts a message with what 7 and arg1 set to the
            // request code, then returns false. Any other text returns true and posts nothing.
            if (result.equals("ERROR_NOT_EXIST")) {
                msg.what = ERROR_NOT_EXIST;
                handler.sendMessage(msg);
            }else if (result.equals("ERROR_NO_RIGHT")){
                msg.what = ERROR_NO_RIGHT;
                handler.sendMessage(msg);
            }else if (result.equals("ERROR_DUPLICATE")){
                msg.what = ERROR_DUPLICATE;
                handler.sendMessage(msg);
            }else{
                return true;
            }

            return false;
        }
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        return true;
    }
}

/*
 * Holds the web-reply handling that the list fragments share. requsetOnSuccess and requestOnError
 * turn each reply into a handler message whose what is one of the constants below.
 * handleWebMessage, which the subclass's handler calls, maps each of these codes to an
 * overlay_manager action. Both callbacks use handler directly, so a subclass must create handler,
 * overlay_message and overlay_manager before any reply arrives. postPage and putPage pass a page
 * of rows through the same handler.
 */
package com.pelredor.neo.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.pelredor.neo.App;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.WebUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;

@SuppressWarnings("unused")
public class BaseFragment extends Fragment implements View.OnClickListener, WebUtils.RequestCallback {

	/**
	 * Message codes 1 to 7; a subclass's own codes must use other values to reach its switch.
	 */
	public static final int HIDE_OVERLAY_WHEN_SUCCESS = 1;
	public static final int HIDE_OVERLAY_WHEN_ERROR = 2;
	public static final int SHOW_NO_MORE_MESSAGE = 3;
	public static final int SHOW_EMPTY_MESSAGE = 4;
	public static final int ERROR_DUPLICATE = 5;
	public static final int ERROR_NOT_EXIST = 6;
	public static final int ERROR_NO_RIGHT = 7;

	/**
	 * Set in onAttach from the application context.
	 */
	App app;

	public OverlayMessage overlay_message;
	public OverlayManager overlay_manager;
	Handler handler;

	/**
	 * 显示几种浮层消息
	 * @param msg 消息内容，具体请看常量
	 * @return 如果消息未被处理（需要由子类继续处理），返回true
	 */
	public boolean handleWebMessage(Message msg) {
		// arg1 carries the request code that overlay_manager uses to pick its texts.
		int request_code = msg.arg1;
		boolean is_unhandled = false;
		switch (msg.what) {
			case HIDE_OVERLAY_WHEN_SUCCESS:
				overlay_manager.hideLoadingOnSuccess(request_code);
				break;
			case HIDE_OVERLAY_WHEN_ERROR:
				overlay_manager.hideLoading();
				break;
			case SHOW_NO_MORE_MESSAGE:
				overlay_manager.showTip(overlay_manager.getNoMoreMessage(request_code));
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
			default:
				is_unhandled = true;
				break;
		}
		return is_unhandled;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		app = ((App) getContext().getApplicationContext());
	}

	@Override
	public void onClick(View v) {}

	@Override
	public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
		boolean is_done = false;
		Message msg = handler.obtainMessage();
		msg.arg1 = request_code;
		// For an empty reply or "SERVER_ERROR", no message is sent, the method returns false and
		// the loading overlay is left as it is.
		if (TextUtils.isEmpty(result)){return is_done;}
		if (result.equals("SERVER_ERROR")) {return is_done;}
		if (result.equals("ERROR_NOT_EXIST")) {
			msg.what = ERROR_NOT_EXIST;
			handler.sendMessage(msg);
			// A separate message hides the loading overlay; its arg1 is 0, but hideLoading takes
			// no request code.
			handler.sendEmptyMessage(HIDE_OVERLAY_WHEN_ERROR);
		} else if (result.equals("ERROR_NO_RIGHT")) {
			msg.what = ERROR_NO_RIGHT;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(HIDE_OVERLAY_WHEN_ERROR);
		} else if (result.equals("ERROR_DUPLICATE")) {
			msg.what = ERROR_DUPLICATE;
			handler.sendMessage(msg);
			handler.sendEmptyMessage(HIDE_OVERLAY_WHEN_ERROR);
		} else {
			msg.what = HIDE_OVERLAY_WHEN_SUCCESS;
			handler.sendMessage(msg);
			is_done = true;
		}

		return is_done;
	}

	@Override
	public boolean requestOnError(Call call, IOException e) {
		// The failed request must carry its code as an integer in the "request_code" header.
		int request_code = Integer.parseInt(call.request().header("request_code"));
		Message msg = handler.obtainMessage();
		msg.arg1 = request_code;
		msg.what = HIDE_OVERLAY_WHEN_ERROR;
		handler.sendMessage(msg);
		return true;
	}

	/**
	 * A reply's rows go to the handler, so that the adapter's list changes on the thread that
	 * reads it; putPage puts them in, and a refresh's rows replace what the list held.
	 */
	void postPage(int what, boolean is_refresh, List<?> page) {
		// arg1 is 0, arg2 is 1 for a refresh and 0 otherwise, and obj is the list of rows.
		handler.obtainMessage(what, 0, is_refresh ? 1 : 0, page).sendToTarget();
	}

	@SuppressWarnings("unchecked")
	static <T> void putPage(List<T> data, Message msg) {
		// When arg2 is 1 the list is emptied first; the unchecked cast needs msg.obj to be a list
		// of T.
		if (msg.arg2 == 1) data.clear();
		data.addAll((List<T>) msg.obj);
	}
}

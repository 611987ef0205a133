/*
 * Drives a loading overlay and short tips for one screen, with the text for each request id
 * supplied by an OverlayMessage. Construction builds an endlessly repeating 600 ms spin. When a
 * root view is given, the spin is attached to the view with id loading, and whether that view
 * exists gates the overlay methods. Message getters pass straight through to OverlayMessage, and
 * each show variant hands its text to showTip, which forwards non-empty text to App.Tip unless the
 * manager is disabled. The manager also shows a one-time intro image keyed by a stored flag, and
 * it checks input against per-tag regular expressions, tipping the failure message.
 */
package com.pelredor.neo.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.neo.App;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Views.RichEditor;

import java.util.ArrayList;

/**
 * This is helper class that helps you to set the overlay related messages.
 * It only for the purpose of keeping code clean and simple.
 * It's a view controller in MVC.
 * Please call its' related API to make it work.
 */

public class OverlayManager {

    private final Context ctx;
    /**
     * Stays null when the Context constructor is used. Then rotating_image is never found and the
     * loading methods do nothing.
     */
    private View root_view;
    /**
     * When set, tips are not shown and most overlay show and hide calls are ignored.
     */
    private boolean is_disabled;

    private TextView rotating_image;
    private final OverlayMessage overlay_message;

    /**
     * Static, so every instance shares one animation, and each new manager replaces it in init.
     */
    private static RotateAnimation rotate_animation;

    public OverlayManager(View root_view, OverlayMessage overlay_message ){
        this.overlay_message = overlay_message;
        this.root_view = root_view;
        this.ctx = root_view.getContext();

        init();
    }

    /**
     * Builds a manager without a root view, useful for tips and input checks only.
     */
    public OverlayManager(OverlayMessage overlay_message, Context context){
        this.overlay_message = overlay_message;
        this.ctx = context;

        init();
    }

    private void init(){
        // A full turn, 0 to 359 degrees, about the view's center, repeated forever at 600 ms per
        // turn.
        rotate_animation = new RotateAnimation(0,359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate_animation.setDuration(600);
        rotate_animation.setRepeatCount(RotateAnimation.INFINITE);
        rotate_animation.start();

        App app = (App) ctx.getApplicationContext();

        if (root_view != null) {
            // The loading view is a TextView whose text is an icon glyph drawn with the App
            // typeface, so spinning the text spins the icon.
            rotating_image = (TextView) root_view.findViewById(R.id.loading);
            if (rotating_image != null) {
                rotating_image.setText(R.string.icon_loading_logo);
                rotating_image.setTypeface(app.getTypeface());
                rotating_image.setAnimation(rotate_animation);
            }
        }
    }

    public void setDisabled(boolean is_disabled){
        this.is_disabled = is_disabled;
    }

    public String getStartingMessage(int request_id) {
        return overlay_message.getStaringMessage(request_id);
    }

    /**
     * Shows the overlay with the request's loading message and hides the message line when that
     * message is "".
     */
    public void showLoading(int request_id) {
        if (rotating_image!=null) {
            root_view.findViewById(R.id.overlay_loading).setVisibility(View.VISIBLE);

            TextView tv = (TextView) root_view.findViewById(R.id.tv_loading_message);
            String loading_message = overlay_message.getLoadingMessage(request_id);

            tv.setText(loading_message);

            if (loading_message.equals("")) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the overlay with the given text in place of the one from OverlayMessage, and leaves
     * the message line's visibility as it was.
     */
    public void showLoading(int request_id, String loading_message) {
        if (rotating_image!=null && !is_disabled) {
            root_view.findViewById(R.id.overlay_loading).setVisibility(View.VISIBLE);

            TextView tv = (TextView) root_view.findViewById(R.id.tv_loading_message);

            tv.setText(loading_message);
        }
    }

    public String getLoadingMessage(int request_id) {
        return overlay_message.getLoadingMessage(request_id);
    }

    /**
     * Hides only when OverlayMessage.hideOverlay says this request ends the loading state.
     */
    public void hideLoadingOnSuccess(int request_id) {
        if (rotating_image!=null && !is_disabled) {
            if (overlay_message.hideOverlay(request_id)){
                hideLoading();
            }
        }
    }

    public void hideLoading() {
        if (rotating_image!=null && !is_disabled) {
            root_view.findViewById(R.id.overlay_loading).setVisibility(View.GONE);
        }
    }


    public String getSuccessMessage(int request_id) {
        return overlay_message.getSuccessMessage(request_id);
    }

    public String getErrorMessage(int request_id) {
        return overlay_message.getErrorMessage(request_id);
    }

    public String getEmptyMessage(int request_id) {
        return overlay_message.getErrorMessage(request_id);
    }

    public String getNoMoreMessage(int request_id) {
        return overlay_message.getNoMoreMessage(request_id);
    }

    public String getDuplicateMessage(int request_id) {
        return overlay_message.getDuplicateMessage(request_id);
    }

    public String getNotExistMessage(int request_id) {
        return overlay_message.getNotExistMessage(request_id);
    }

    public String getNoRightMessage(int request_id) {
        return overlay_message.getNoRightMessage(request_id);
    }


    public void showStartingMessage(int request_id) {
        showTip(getStartingMessage(request_id));
    }

    public void showSuccessMessage(int request_id) {
        showTip(getSuccessMessage(request_id));
    }

    public void showErrorMessage(int request_id) {
        showTip(getErrorMessage(request_id));
    }

    public void showEmptyMessage(int request_id) {
        showTip(getEmptyMessage(request_id));
    }

    public void showNoMoreMessage(int request_id) {
        showTip(getNoMoreMessage(request_id));
    }

    public void showNotExistMessage(int request_id) {
        showTip(getNotExistMessage(request_id));
    }

    public void showDuplicateMessage(int request_id) {
        showTip(getDuplicateMessage(request_id));
    }

    public void showNoRightMessage(int request_id) {
        showTip(getNoRightMessage(request_id));
    }

    /**
     * Null or empty tips are ignored, so a request with no message of a given kind shows nothing.
     */
    public void showTip(String tip) {
        if (!TextUtils.isEmpty(tip) && !is_disabled) {
            App app = (App) ctx.getApplicationContext();
            app.Tip(tip);
        }
    }

    /**
     * The value goes straight to View.setBackgroundColor, which takes a color int.
     */
    public void setBackgroundColor(int color_id) {
        if (root_view != null) {
            root_view.findViewById(R.id.overlay_intro).setBackgroundColor(color_id);
        }
    }

    // Shows the intro image only once per key.
    public void showImage(int source_id, int key) {
        // The flag is stored before the image is shown, so the intro appears once per key even if
        // it is never tapped. A tap on the image hides the overlay.
        App app = (App) ctx.getApplicationContext();

        if (app.getBool(key)) {
            root_view.findViewById(R.id.overlay_intro).setVisibility(View.GONE);
        } else {
            root_view.findViewById(R.id.overlay_intro).setVisibility(View.VISIBLE);
            app.setBool(key, true);

            ImageView iv = (ImageView)root_view.findViewById(R.id.iv_intro);
            iv.setImageDrawable(ctx.getResources().getDrawable(source_id));
            iv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    root_view.findViewById(R.id.overlay_intro).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * When several beans share a view tag, the last one wins. Returns null when none match.
     */
    private OverlayMessage.InputBean getInputBean(String view_tag) {
        ArrayList<OverlayMessage.InputBean> inputs = overlay_message.getInputBeans();
        OverlayMessage.InputBean result = null;
        for (OverlayMessage.InputBean input_bean : inputs) {
            if (input_bean.view_tag.equals(view_tag)) {
                result = input_bean;
            }
        }

        return result;
    }

    /**
     * With no rule for the tag the input counts as valid. A view of any other type is checked as
     * "". An AutoCompleteTextView is an EditText, so the first branch already takes it.
     */
    public boolean validateInput(String view_tag, View view) {
        boolean is_valid = true;

        OverlayMessage.InputBean input_bean = getInputBean(view_tag);

        if (input_bean != null) {
            String str = "";
            if (view instanceof EditText) {
                str = ((EditText) view).getText().toString().trim();
            } else if (view instanceof RichEditor) {
                str = ((RichEditor) view).getHtml().trim();
            } else if (view instanceof AutoCompleteTextView) {
                str = ((AutoCompleteTextView) view).getText().toString().trim();
            }

            // String.matches must match the whole trimmed text. On failure the rule's
            // message_bean.cn is shown as a tip.
            if (str.matches(input_bean.regexp)) {
                return is_valid;
            } else {
                showTip(input_bean.message_bean.cn);
                is_valid = false;
            }
        }

        return is_valid;
    }

    /**
     * Same check as above on a raw string, without trimming. input_str must not be null.
     */
    public boolean validateInput(String view_tag, String input_str) {
        boolean is_valid = true;

        OverlayMessage.InputBean input_bean = getInputBean(view_tag);

        if (input_bean != null) {
            String regexp = input_bean.regexp;
            boolean result = input_str.matches(regexp);
            if (input_str.matches(input_bean.regexp)) {
                return is_valid;
            } else {
                showTip(input_bean.message_bean.cn);
                is_valid = false;
            }
        }

        return is_valid;
    }
}

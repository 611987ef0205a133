/*
 * Debounces clicks for dialog fragments: isValidClick returns false for a call within 700 ms of
 * the previous one, and onClick only runs that check.
 */
package com.pelredor.neo.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class BaseDialogFragment extends DialogFragment implements View.OnClickListener{

    public long last_click_time;     // 上次点击屏幕时候系统运行的时间

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);


    }

    public boolean isValidClick(){
        boolean is_valid = (System.currentTimeMillis() - last_click_time) > 700;
        // The time is stored even when a click is rejected, so rapid taps keep pushing the 700 ms
        // window forward.
        last_click_time = System.currentTimeMillis();
        return is_valid;
    }


    @Override
    public void onClick(View view) { if (!isValidClick()) return; }

}

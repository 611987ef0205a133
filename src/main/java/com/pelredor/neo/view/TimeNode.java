/*
 * A timeline button that holds a Chinese and an English month label, inflated from a layout. The
 * constructor loads the full month-name arrays. init(MONTH) then builds four-entry lists for the
 * current month and the three before it, and setTvCont shows one entry by index. The name arrays
 * are static, so all instances share them and each init call overwrites them. setTvColor switches
 * only the Chinese label between highlighted and dimmed styles.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.util.Date;

public class TimeNode extends LinearLayout {
    static String TAG = "TimeNode";
    /**
     * Type codes for init; only MONTH has any effect in setCurrentNames and setTvCont.
     */
    public static int MONTH = 0, DAY = 1;
    int type;
    static String[] cnMonName;
    static String[] enMonName;
    static String[] cnMonNameFull;
    static String[] enMonNameFull;
    TextView tv_time_cn;
    TextView tv_time_en;
    Context context;

    public TimeNode(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        cnMonNameFull = getResources().getStringArray(R.array.timeline_month_menu_cn);
        enMonNameFull = getResources().getStringArray(R.array.timeline_month_menu_en);
        setView();
    }

    public void init(int type) {
        this.type = type;
        setCurrentNames();
    }

    @SuppressWarnings("deprecation")
    private void setCurrentNames() {
        Date date = new Date();
        if (type == MONTH) {
            // Date.getMonth is zero-based, with 0 for January.
            int month = date.getMonth();
            cnMonName = new String[4];
            enMonName = new String[4];
            for (int i = 0; i < 4; i++) {
                // For entry 0 the Chinese label uses a "this month" string, while the English
                // label keeps the month name.
                if (i == 0) {
                    cnMonName[i] = getResources().getString(R.string.btn_this_month);
                } else {
                    // Adding 12 before the modulo wraps back into the previous year: for February
                    // (1) and i = 3, (1 + 12 - 3) % 12 = 10, which is November.
                    cnMonName[i] = cnMonNameFull[(month + 12 - i) % 12];
                }
                enMonName[i] = enMonNameFull[(month + 12 - i) % 12];
            }
        }
    }

    private void setView() {
        LayoutInflater.from(context).inflate(R.layout.view_timeline_btn, this);
        tv_time_cn = (TextView)findViewById(R.id.tv_time_cn);
        tv_time_en = (TextView)findViewById(R.id.tv_time_en);
    }

    public void setTvCont(int id) {
        if (type == MONTH) {
            // Ids of 4 or more leave the text unchanged.
            if (id < cnMonName.length) {
                tv_time_cn.setText(cnMonName[id]);
                tv_time_en.setText(enMonName[id]);
            }
        }
    }

    public void setTvColor(boolean isOn) {
        if (isOn) {
            tv_time_cn.setBackgroundResource(R.drawable.bg_time_name);
            tv_time_cn.setTextColor(getResources().getColor(R.color.white));
        } else {
            // Resource id 0 clears the background.
            tv_time_cn.setBackgroundResource(0);
            tv_time_cn.setTextColor(getResources().getColor(R.color.trans_02));
        }
    }

    public String getCnName() {
        return tv_time_cn.getText().toString();
    }
}

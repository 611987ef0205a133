/*
 * Shows one keyword in a circle-backed label, with up to five smaller coloured labels spaced
 * evenly on a ring around it, all placed by top-left margins inside the FrameLayout. The keyword
 * constructor calls init, which creates all six child views once; setData then fills and
 * repositions those same views. setData moves nothing until init has run. Positions come from
 * RANGE, the smaller screen dimension, so the layout is square in either orientation.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.Constant;

public class StarFlow extends FrameLayout {
    private static final String TAG = "StarFlow";
    /**
     * Number of sub-word labels init creates; setData ignores any sub-words beyond this count.
     */
    private static final int MAX_SUB = 5;
    /**
     * Assumed keyword width in pixels: it centres the keyword horizontally, and KEY_WIDTH + GAP is
     * the ring radius.
     */
    private static final int KEY_WIDTH = 150;
    /**
     * Extra downward shift added to the keyword's top margin.
     */
    private static final int BAR_HEIGHT = 50;
    private static final int GAP = 10;
    private static final int RANGE = Math.min(Constant.SCREEN_WIDTH, Constant.SCREEN_HEIGHT);
    /**
     * Background colours for the sub-word labels, picked by label index.
     */
    private static int[] bgColors = new int[] { 1718362168, 1712935993, 1719292964, 1719490403,
            1715691859, 1716355433, 1722180472, 1720482401 };
    private TextView tv_keyword;
    private TextView[] tv_subwords;
    private String keyword;
    private String[] subwords;
    private Context ctx;

    public StarFlow(Context context, String keyword, String[] subwords) {
        super(context);
        this.ctx = context;
        this.keyword = keyword;
        this.subwords = subwords;

        // Builds the child views that setData later positions.
        init();
    }

    public StarFlow(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This constructor skips init, so setData leaves the layout untouched until init is
        // called.
        this.ctx = context;
    }

    public void setData(String keyword, String[] subwords) {
        this.keyword = keyword;
        this.subwords = subwords;
        if (tv_keyword != null) {
            tv_keyword.setText(keyword);

            // Measuring with unspecified specs gives the text height before layout has run, which
            // is needed to centre the keyword vertically.
            tv_keyword.measure(0, 0);

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Example: if RANGE were 1080, cenX = (1080 - 150) / 2 = 465.
            int cenX = (RANGE - KEY_WIDTH) / 2;
            int cenY = RANGE / 2 - tv_keyword.getMeasuredHeight() / 2 + BAR_HEIGHT;
            lp.leftMargin = cenX;
            lp.topMargin = cenY;
            tv_keyword.setLayoutParams(lp);

            int len = subwords.length;

            // Capped because only MAX_SUB labels exist.
            if (len > MAX_SUB) {
                len = MAX_SUB;
            }
            // place the sub words evenly on a circle around the keyword
            for (int i = 0; i < len; i++) {
                LayoutParams sublp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                sublp.gravity = Gravity.TOP | Gravity.LEFT;
                Paint paint = tv_subwords[i].getPaint();
                int strWidth = (int)Math.ceil(paint.measureText(subwords[i]));
                // Each label sits at angle 2πi/len on a ring of radius 160 around the keyword's
                // assumed centre (cenX + 75), shifted left by half its text width. Example with
                // len 4 and i 1: cos is 0, so leftMargin = 465 + 75 - strWidth/2; sin is 1, so
                // topMargin = cenY + 160 + 75.
                sublp.leftMargin = (int)(cenX + (KEY_WIDTH + GAP) * Math.cos(2 * Math.PI * i / len) + KEY_WIDTH
                        / 2 - strWidth / 2);
                sublp.topMargin = (int)(cenY + (KEY_WIDTH + GAP) * Math.sin(2 * Math.PI * i / len) + KEY_WIDTH / 2);
                tv_subwords[i].setLayoutParams(sublp);

                tv_subwords[i].setText(subwords[i]);
                tv_subwords[i].setVisibility(VISIBLE);
            }
            // Hides labels left over from an earlier, longer set of sub-words.
            for (int i = len; i < MAX_SUB; i++) {
                tv_subwords[i].setVisibility(GONE);
            }
        }
    }

    public void init() {
        tv_keyword = new TextView(getContext());
        tv_keyword.setTextSize(20.0F);
        tv_keyword.setTextColor(Color.WHITE);
        tv_keyword.setBackgroundResource(R.drawable.bg_circle_keyword);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // Provisional position; setData replaces it with the centred one.
        lp.leftMargin = RANGE / 2;
        lp.topMargin = RANGE / 2;
        tv_keyword.setLayoutParams(lp);
        tv_keyword.setGravity(Gravity.CENTER);
        addView(tv_keyword, lp);

        // Always MAX_SUB views; setData hides the ones past the data length.
        tv_subwords = new TextView[MAX_SUB];

        for (int i = 0; i < MAX_SUB; i++) {
            tv_subwords[i] = new TextView(getContext());
            tv_subwords[i].setTextSize(14.0F);
            tv_subwords[i].setPadding(5, 0, 5, 0);
            tv_subwords[i].setTextColor(Color.WHITE);
            // The modulo keeps the index inside the eight colours.
            tv_subwords[i].setBackgroundColor(bgColors[i % bgColors.length]);
            addView(tv_subwords[i]);
        }
    }

    public static class KeyWord {
        public String keyword;
        public String[] subwords;
    }
}

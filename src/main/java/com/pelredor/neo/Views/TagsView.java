/*
 * Lays out a list of tag labels as rounded rectangles that flow left to right and wrap onto new
 * rows, then draws them. init must run first, because it stores the tags and builds the paints,
 * and onDraw does nothing while text_paint is null. Each onDraw recomputes every tag's rect from
 * the current width, then derives the total height. When that height differs, it sets new layout
 * params, which triggers another layout and, through onLayout, another draw. Positions are written
 * into each TagUnit's rect, so the list given to init is changed in place.
 */
package com.pelredor.neo.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pelredor.neo.R;

import java.util.ArrayList;

public class TagsView extends View {

    private Context context;
    private int font_asend;

    /**
     * One tag; display_tag is what is measured and drawn, sizes are in pixels, and onDraw fills in
     * rect.
     */
    public static class TagUnit {
        public int id;
        public String tag;
        public String display_tag;
        public int corner_radius;
        public int padding_horizontal;
        public int padding_vertical;
        public int margin_horizontal;
        public int margin_vertical;
        public int backgroud_color;
        public int text_color;
        public RectF rect;
    }

    private ArrayList<TagUnit> tags_arr;
    private Paint bg_paint;
    private Paint text_paint;
    private int text_size;
    private int [] stage_size = new int[2];

    public TagsView(Context context) {
        super(context);
        this.context = context;
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void init(ArrayList<TagUnit> tags_arr, int text_size){
        this.tags_arr = tags_arr;
        this.text_size = text_size;

        text_paint = new Paint();
        text_paint.setAntiAlias(true);
        text_paint.setTextSize(text_size);

        bg_paint = new Paint();
        bg_paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(text_paint != null){
            stage_size[0] = getWidth();
            stage_size[1] = getHeight();

            //计算xy座标
            Paint.FontMetrics fontmetrics = text_paint.getFontMetrics();
            int dx = 0;
            int dy = 0;
            int line = 1;
            int unit_height = 0;
            // Row text height is ascent + descent + leading, before any padding.
            int h = (int)(Math.abs(fontmetrics.ascent) +
                    Math.abs(fontmetrics.descent) +
                    Math.abs(fontmetrics.leading));
            font_asend = (int) Math.abs(fontmetrics.ascent);
            for(TagUnit tag : tags_arr){
                int w = (int) text_paint.measureText(tag.display_tag);
                // The tag is first placed on the current row; its width is the text plus padding
                // on both sides, and the margin only shifts its left and top edges.
                tag.rect = new RectF(tag.margin_horizontal + dx,
                        tag.margin_vertical + dy,
                        tag.margin_horizontal + dx + w + tag.padding_horizontal*2,
                        tag.margin_vertical + dy + h + tag.padding_vertical*2);
                // The fit test includes both margins and padding on each side. A tag wider than
                // the view at the start of a line does not wrap and overflows.
                if(dx > 0 && dx + w + (tag.padding_horizontal + tag.margin_horizontal)*2 > stage_size[0]){
                    line ++;
                    dx = 0;
                    // The next row starts one full row lower, e.g. h 40, margin 5 and padding 10
                    // add 40 + 30 = 70.
                    dy = dy + h + (tag.margin_vertical + tag.padding_vertical)*2;
                    tag.rect = new RectF(tag.margin_horizontal + dx,
                            tag.margin_vertical + dy,
                            tag.margin_horizontal + dx + w + tag.padding_horizontal*2,
                            tag.margin_vertical + dy + h + tag.padding_vertical*2);
                }
                // Advances by the tag's whole footprint, e.g. w 100, padding 10 and margin 5
                // advance 100 + 30 = 130.
                dx = dx + w + (tag.padding_horizontal + tag.margin_horizontal) * 2;
                // Row height comes from the last tag, so with mixed vertical margins or padding
                // the last tag's values decide the total height.
                unit_height = h + (tag.margin_vertical + tag.padding_vertical)*2;
            }

            //设置自身的高和换行了的高
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dy + unit_height); //必须要等于画完了所有后才能知道高度，而高度设置，又必须在画所有元素前
            // Setting the layout params requests a new layout, and onLayout then posts a redraw.
            // They are only set when the size changes, so onDraw and layout settle.
            ViewGroup.LayoutParams old_lp = getLayoutParams();
            if(old_lp == null || old_lp.height != lp.height || old_lp.width != lp.width){
                setLayoutParams(lp);
            }

            for(TagUnit tag : tags_arr){
                // Every tag gets the same colours from resources.
                text_paint.setColor(context.getResources().getColor(R.color.white));
                bg_paint.setColor(context.getResources().getColor(R.color.colorPrimary));
                canvas.drawRoundRect(tag.rect,
                        tag.corner_radius, tag.corner_radius, bg_paint);
                canvas.drawText(tag.display_tag,
                        tag.rect.left + tag.padding_horizontal,
                        tag.rect.top + tag.padding_vertical + font_asend, text_paint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Schedules onDraw after each layout, so the rects are recomputed against the laid-out
        // width.
        postInvalidate();
    }
}

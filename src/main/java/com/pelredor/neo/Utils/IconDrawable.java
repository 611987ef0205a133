/*
 * Draws one glyph from a font loaded from the app assets as a square drawable. The glyph can sit
 * over a white circle, can carry a drop shadow, and can have a red dot at the top-left corner.
 * Both constructors go through initView, which sets up the paint and the side length. Every setter
 * calls invalidateSelf, so draw, which reads the flags each time, picks up the change.
 */
package com.pelredor.neo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class IconDrawable extends Drawable{

    private TextPaint paint;
    /**
     * Fill paint is created lazily in draw and shared by the background circle and the red dot, so
     * its colour is set again before each use.
     */
    private Paint paint2;
    private String textValue;
    private Rect textBounds;
    private int size;
    private boolean hasRed = false;
    private boolean hasBg = false;
    private boolean hasShadow = false;

    public void setHasRed(boolean hasRed) {
        this.hasRed = hasRed;
        this.invalidateSelf();
    }

    public IconDrawable setHasBackground(boolean hasBg) {
        this.hasBg = hasBg;
        this.invalidateSelf();
        return this;
    }

    public void setHasShadow(boolean hasRed) {
        this.hasShadow = hasRed;
        this.invalidateSelf();
    }

    public IconDrawable(Context context, String txt){
        initView(context, txt, 24, 0xFFFFFFFF);
    }

    public IconDrawable(Context context, int txtId, int size, int color){
        initView(context, context.getString(txtId), size, color);
    }

    public void initView(Context context, String txt, int s, int color){
        paint = new TextPaint();
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/tagicon.ttf");
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setUnderlineText(false);
        paint.setColor(color);
        paint.setAntiAlias(true);
        textValue = txt;
        textBounds = new Rect();
        paint.getTextBounds("中文", 0, 1, textBounds);
        // size is the side length in pixels and serves as the text size, the intrinsic width and
        // height, and the bounds.
        size = Util.dip2px(context, s);
        setBounds(0, 0, size, size);
    }

    @Override
    public int getIntrinsicHeight(){
        return size;
    }

    @Override
    public int getIntrinsicWidth(){
        return size;
    }

    @Override
    public void draw(Canvas canvas){
        paint.setTextSize(size);
        if (hasBg) {
            if (paint2 == null){
                paint2 = new Paint();
                paint2.setStyle(Paint.Style.FILL);
                paint2.setAntiAlias(true);
            }
            paint2.setColor(0xFFFFFFFF);
            // The radius is 0.8 of the side, more than half of it, so the circle reaches past the
            // bounds: for size 60 it is 48 around (30, 30).
            canvas.drawCircle(size / 2.0f, size / 2.0f, size * 0.8f, paint2);
        }
        if (hasShadow) {
            paint.setShadowLayer(5, 1, 1, Color.parseColor("#88000000"));
        } else {
            paint.clearShadowLayer();
        }
        // Centre alignment puts the middle of the glyph at the horizontal centre, and the baseline
        // sits 3 px above the bottom edge.
        canvas.drawText(textValue, size / 2.0f, size - 3, paint);

        if (hasRed) {
            if (paint2 == null){
                paint2 = new Paint();
                paint2.setStyle(Paint.Style.FILL);
                paint2.setAntiAlias(true);
            }
            paint2.setColor(0xFFFF0000);
            // The dot is drawn after the glyph so it lies on top; it is centred on the origin, so
            // only its lower-right quarter falls inside the bounds.
            canvas.drawCircle(0, 0, size / 5.0f, paint2);
        }
    }

    public IconDrawable sizePx(int size){
        // Takes pixels directly, without the conversion that initView applies.
        this.size = size;
        this.setBounds(0, 0, size, size);
        this.invalidateSelf();
        return this;
    }

    public IconDrawable color(int color){
        paint.setColor(color);
        this.invalidateSelf();
        return this;
    }

    public void setText(String txt) {
        this.textValue = txt;
        this.invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setAlpha(int alpha) {
        this.invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        //Here is nothing.
    }


}

/*
 * Draws one glyph in the app's typeface as a square Drawable. It can draw the glyph over a white
 * circle, with a drop shadow, and with a small red dot at its top-left corner. The constructors
 * convert a dip size to pixels, and that value serves as both the bounds and the text size. The
 * setters change flags or paint and call invalidateSelf so the host redraws. The typeface comes
 * from the App instance, so the context must belong to that application.
 */
package com.pelredor.neo.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.pelredor.neo.App;
import com.pelredor.neo.utils.Utils;

public class IconDrawable extends Drawable {
    private String textValue;
    private TextPaint paint;
    private Rect textBounds;
    private int size;
    private boolean hasRed;
    private boolean hasShadow;
    /**
     * Fill paint shared by the background circle and the red dot; draw creates it on first use and
     * recolours it before each shape.
     */
    private Paint paint2;
    private boolean hasBg;

    public void setHasRed(boolean hasRed){
        this.hasRed = hasRed;
        invalidateSelf();
    }

    public IconDrawable setHasBackground(boolean hasBg){
        this.hasBg = hasBg;
        invalidateSelf();
        return this;
    }

    public void setHasShadow(boolean hasRed){
        this.hasShadow = hasRed;
        invalidateSelf();
    }

    public IconDrawable(Context context, String txt) {
        // Defaults to 24 dip in white.
        initView(context, txt, 24, Color.WHITE);
    }

    public IconDrawable(Context context, int txtId, int size, int color) {
        initView(context, context.getString(txtId), size, color);
    }

    public void initView(Context context, String txt, int s, int color) {
        paint = new TextPaint();
        App app = ((App) context.getApplicationContext());
        final Typeface tf = app.getTypeface();
        paint.setTypeface(tf);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setUnderlineText(false);
        paint.setColor(color);

        paint.setAntiAlias(true);

        textValue = txt;
        textBounds = new Rect();
        paint.getTextBounds("中文", 0, 1, textBounds);
        // From here on size is in pixels; sizePx later replaces it with a raw pixel value.
        size = Utils.dip2px(context, s);
        setBounds(0, 0, size, size);
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        // The text size equals the square's side, so the glyph fills the box; it is reapplied on
        // each draw because sizePx can change size.
        paint.setTextSize(size);
        if(hasBg){
            if(paint2==null) {
                paint2 = new Paint();
                paint2.setStyle(Paint.Style.FILL);
                paint2.setAntiAlias(true);
            }
            paint2.setColor(Color.WHITE);
            // The circle is centred in the box with radius 0.8 × size, e.g. size 72 gives radius
            // 57.6 at (36, 36), which reaches past the bounds.
            canvas.drawCircle(size/2.0f, size/2.0f, size*0.8f, paint2);
        }

        if (hasShadow)
            paint.setShadowLayer(5, 1, 1, Color.parseColor("#88000000"));
        else
            paint.clearShadowLayer();
        // Centre alignment makes x the glyph's middle; the baseline sits 3 px above the bottom
        // edge.
        canvas.drawText(textValue, size / 2.0f, size - 3, paint);
        if (hasRed) {
            if(paint2==null) {
                paint2 = new Paint();
                paint2.setStyle(Paint.Style.FILL);
                paint2.setAntiAlias(true);
            }
            paint2.setColor(Color.RED);
            // The dot is centred on the top-left corner with radius size/5, so only a quarter of
            // it lies inside the bounds.
            canvas.drawCircle(0, 0, size / 5.0f, paint2);
        }
    }

    /**
     * Takes pixels directly, unlike the dip value the constructors take.
     */
    public IconDrawable sizePx(int size) {
        this.size = size;
        setBounds(0, 0, size, size);
        invalidateSelf();
        return this;
    }

    public IconDrawable color(int color) {
        paint.setColor(color);
        invalidateSelf();
        return this;
    }

    @Override
    public void setAlpha(int i) {
        invalidateSelf();
    }

    public void setText(String txt) {
        textValue = txt;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}

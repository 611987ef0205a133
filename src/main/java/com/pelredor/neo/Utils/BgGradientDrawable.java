/*
 * Paints a radial gradient background, light at the centre and darker toward the edge, rebuilt on
 * every draw from the current bounds.
 */
package com.pelredor.neo.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 该对象用于实现渐变图形背景，可实现圆形渐变效果
 */
public class BgGradientDrawable extends Drawable {

    int screenWidth;
    int screenHeight;
    Paint bgPaint = new Paint();

    public BgGradientDrawable() {
        super();

        this.bgPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas){
        screenWidth = this.getBounds().right;
        screenHeight = this.getBounds().bottom;

        // Bounds under 10 px fall back to 320 by 480, so a drawable drawn before it has real
        // bounds still paints something.
        if (screenWidth < 10) {
            screenWidth = 320;
        }
        if (screenHeight < 10) {
            screenHeight = 480;
        }

        // The radius is 0.618 of the width: for 1080 by 1920 the centre is (540, 960) and the
        // radius is 667.44, and CLAMP fills everything beyond it with the edge colour.
        Shader shaderBg = new RadialGradient(screenWidth >> 1, screenHeight >> 1, (float) (screenWidth * 0.618), new int[] { 0xFFF3F6F9, 0xFFBECFDF }, new float[] { 0F, 1.0F }, Shader.TileMode.CLAMP);
        bgPaint.setShader(shaderBg);
        canvas.drawRect(0, 0, screenWidth, screenHeight, bgPaint);

    }

    @Override
    public void setAlpha(int alpha){
        //Nothing here.
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        //Nothing here.
    }

    @Override
    public int getOpacity(){
        return 0;
    }
}

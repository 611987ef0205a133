/*
 * Draws a fixed slogan string one character at a time, cycling through a ten-colour palette and
 * putting a small dot under each character. onDraw never calls the TextView drawing, so the view's
 * own text is not painted.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class SloganView extends TextView {
	
	Paint tPaint = new Paint();

	public SloganView(Context context) {
		super(context);
	}

	public SloganView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int[] colors = new int[] {
				Color.argb(255, 86, 106, 106),
				Color.argb(255, 126, 184, 201),
				Color.argb(255, 204, 153, 204), 
				Color.argb(255, 153, 153, 204),
				Color.argb(255, 95, 165, 9),
				Color.argb(255, 160, 160, 160),
				Color.argb(255, 255, 204, 204),
				Color.argb(255, 153, 204, 204),
				Color.argb(255, 184, 184, 235),
				Color.argb(255, 235, 164, 133) 
			};
		
		String txt = "标签式的社交＋搜索引擎";
		// Sizes scale with view width. At width 330, textSize is 20 and baseLeft is 55, so
		// character i starts at x 55+20i on baseline 20, and its dot is centred at x 65+20i, y 35.
		int textSize = (int)(getWidth() / 33.0F * 2);
		int baseLeft = (int)(getWidth() / 6.0F);
		int radius = 4;
		tPaint.setAntiAlias(true);
		tPaint.setTextSize(textSize);
		
		int len = txt.length();
		for(int i = 0; i < len; i ++) {
			tPaint.setColor(colors[i % colors.length]);
			canvas.drawText(txt.substring(i, i + 1), baseLeft + i * textSize, 
					textSize, tPaint);
			canvas.drawCircle(baseLeft + i * textSize + textSize / 2, textSize * 1.5F + 5, 
					radius, tPaint);
		}
	}
	
}

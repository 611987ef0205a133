/*
 * Turns a separated tag string into spannable text where each distinct tag shows as a rendered
 * bitmap and can be clicked. setCharSequence splits the text and renders each tag through an
 * off-screen TextView in getViewBitmap. It then covers the tag's characters with an image span and
 * a PullSpan, which opens the discover screen unless the instance is offline.
 */
package com.pelredor.neo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.pelredor.neo.activity.DiscoverActivity;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class SpannableTags {

	private TextView tv_tag;
	private Context ctx;
	private boolean isOffline;
	
	public SpannableTags(TextView tv_tag, Context ctx, boolean isOffline) {
		this.tv_tag = tv_tag;
		this.ctx = ctx;
		this.isOffline = isOffline;
	}

	public SpannableStringBuilder setCharSequence(String txt) {
		// ASCII commas, full-width commas and newlines all become the same padded separator, so a
		// single split handles every form.
		String s = txt.replaceAll(",", "  ,  ");
		s = s.replaceAll("，", "  ,  ");
		s = s.replaceAll("\n", "  ,  ");
		SpannableStringBuilder spannable = new SpannableStringBuilder(s);
		
		String[] tmp = s.split("  ,  ");
		
		int[] c = new int[] { R.drawable.tagbg0, R.drawable.tagbg1, R.drawable.tagbg2 };
		int i = 0;
		int start = 0;
		int last = 0;
		
		List<String> list = new ArrayList<String>();
		for (String str : tmp) {
			// A repeated tag gets spans only on its first occurrence.
			if (list.contains(str)) {
				continue;
			} else {
				list.add(str);
			}
			// Searching from the end of the previous tag keeps a tag from matching at an earlier
			// position that was already spanned.
			start = s.indexOf(str, last);
			s.indexOf(str);
			if (start < 0 || str.trim().equalsIgnoreCase(""))
				continue;
			last = start + str.length();
			int big = Util.count(s, str);
			Bitmap bitmap = getViewBitmap(str, c[i % c.length], big);
			
			if (bitmap != null) {
				ImageSpan localImageSpan = new ImageSpan(ctx, bitmap, ImageSpan.ALIGN_BASELINE);
				spannable.setSpan(localImageSpan, start, last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			spannable.setSpan(new PullSpan(str), start, last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			i ++;
		}
		return spannable;
	}
	
	public Bitmap getViewBitmap(String txt, int resId, int big) {
		TextView tv = new TextView(ctx);
		tv.setText(txt);
		
		int max = tv_tag.getWidth() - tv_tag.getPaddingLeft() - tv_tag.getPaddingRight();
		// Before the target view is laid out its width is zero, so a fixed cap of 280 pixels is
		// used instead.
		if (max < 1) max = 280;
		tv.setMaxWidth(max);
		tv.setSingleLine(false);
		
		// big picks the text size in sp: 0 or less gives 16, 1 gives 18, 2 gives 22 and 3 gives
		// 25; above that it is 24+big, so 5 gives 29.
		float f = (big <= 0 ? 16 : (big == 1 ? 18 
				: (big == 2 ? 22 
						: (big == 3 ? 25 : 24 + big)))) * 1.0f;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
		
		tv.setPadding(8, 8, 8, 8);
		if(big > 0) {
			tv.setTextColor(Color.WHITE);
		}
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(resId);
		
		int spec = MeasureSpec.makeMeasureSpec(0, 0);
		tv.measure(spec, spec);
		tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
		
		// A null return leaves the tag as plain text, though it still gets its click span.
		if(tv.getWidth() < 1 || tv.getHeight() < 1) {
			return null;
		}
		
		Bitmap b = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.translate(-tv.getScrollX(), -tv.getScrollY());
		tv.draw(c);
		tv.setDrawingCacheEnabled(true);
		Bitmap cacheBmp = tv.getDrawingCache();
		Bitmap bmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
		tv.destroyDrawingCache();
		return bmp;
	}
	

	private class PullSpan extends ClickableSpan {
		String word;

		public PullSpan(String word) {
			this.word = word;
		}

		public void onClick(View paramView) {
			// The screen is started only from an Activity context, with the tag passed as words
			// and type 0.
			if (!isOffline) {
				if (ctx instanceof Activity) {
					Intent it = new Intent();
					it.setClass(ctx, DiscoverActivity.class);
					Bundle b = new Bundle();
					b.putString("words", word);
					b.putInt("type", 0);
					it.putExtras(b);
					ctx.startActivity(it);
				}
			}
		}
	}

}

package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * A word cloud: keywords are fed one by one (at most MAX), then go2Show scatters them over the
 * view, each word on its own band at a random place, size and colour, and flies them in. Every
 * word is an MTextView whose mid is the flag fed with it; a click on one goes to the item click
 * listener.
 */
public class KeywordsFlow extends FrameLayout {
	/** Words fly out from the centre to their places. */
	private static final int ANIMATION_IN = 1;
	/** Words fly in from beyond the edges to their places. */
	private static final int ANIMATION_OUT = 2;
	private static final int MAX = 10;
	private static final int TEXT_SIZE_MIN = 14;
	private static final int TEXT_SIZE_MAX = 22;
	/** Flag 0 marks a word matched against the common set: it gets the accent colour. */
	private static final int COLOR_MATCH = 0xFFE8603C;
	private static final int[] COLORS = { 0xFF45AFA5, 0xFF3B8686, 0xFF4A90C8, 0xFF7A6BB8,
			0xFF5B9A46, 0xFFB07C3C, 0xFF6E7C86 };

	/** One keyword of a cloud and its flag. */
	public static class Keys {
		public String word;
		public int flag;
	}

	private final Vector<Keys> vecKeywords = new Vector<Keys>(MAX);
	private final Random random = new Random();
	private long animDuration = 800;
	private OnClickListener itemClickListener;
	/** An animation type asked for before the view had a size; shown at the next layout. */
	private int pendingAnimType;

	public KeywordsFlow(Context context) {
		super(context);
	}

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		animDuration = duration;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}

	/** Adds a keyword for the next go2Show; words past MAX are dropped. */
	public void feedKeyword(String keyword, int flag) {
		if (vecKeywords.size() >= MAX || TextUtils.isEmpty(keyword))
			return;
		Keys keys = new Keys();
		keys.word = keyword;
		keys.flag = flag;
		vecKeywords.add(keys);
	}

	/** Forgets the fed keywords; the words on screen stay until the next go2Show. */
	public void rubKeywords() {
		vecKeywords.clear();
	}

	/** Replaces the words on screen with the fed keywords, animated as animType says. */
	public void go2Show(int animType) {
		if (getWidth() == 0 || getHeight() == 0) {
			pendingAnimType = animType;
			return;
		}
		pendingAnimType = 0;
		show(animType);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A cloud needs room even when the layout wraps it: it takes all that it is offered.
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.AT_MOST) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
					MeasureSpec.EXACTLY);
		} else if (heightMode == MeasureSpec.UNSPECIFIED) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(dp(300), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingAnimType != 0 && getWidth() > 0 && getHeight() > 0) {
			final int animType = pendingAnimType;
			pendingAnimType = 0;
			// Adding views inside a layout pass is not allowed: show them just after it.
			post(new Runnable() {
				@Override
				public void run() {
					show(animType);
				}
			});
		}
	}

	private int dp(int v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
				getResources().getDisplayMetrics());
	}

	private void show(int animType) {
		removeAllViews();
		int count = vecKeywords.size();
		if (count == 0)
			return;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int band = height / count;
		// Each word gets its own horizontal band, the bands in random order.
		List<Integer> bands = new ArrayList<Integer>();
		for (int i = 0; i < count; i++)
			bands.add(i);
		Collections.shuffle(bands, random);
		int centerX = width / 2;
		int centerY = height / 2;
		for (int i = 0; i < count; i++) {
			Keys keys = vecKeywords.get(i);
			MTextView tv = new MTextView(getContext());
			tv.setMid(keys.flag);
			tv.setText(keys.word);
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setMaxWidth(width);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(keys.flag == 0 ? COLOR_MATCH : COLORS[random.nextInt(COLORS.length)]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					TEXT_SIZE_MIN + random.nextInt(TEXT_SIZE_MAX - TEXT_SIZE_MIN + 1));
			if (keys.flag == 0)
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			tv.setOnClickListener(itemClickListener);
			tv.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int tw = tv.getMeasuredWidth();
			int th = tv.getMeasuredHeight();
			int x = width > tw ? random.nextInt(width - tw + 1) : 0;
			int y = bands.get(i) * band + (band > th ? random.nextInt(band - th + 1) : 0);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.LEFT | Gravity.TOP);
			lp.leftMargin = x;
			lp.topMargin = y;
			addView(tv, lp);
			tv.startAnimation(buildAnimation(animType, centerX - (x + tw / 2), centerY - (y + th / 2)));
		}
	}

	/** dx, dy lead from the word's place to the view's centre. */
	private AnimationSet buildAnimation(int animType, int dx, int dy) {
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new DecelerateInterpolator());
		set.setDuration(animDuration);
		if (animType == ANIMATION_OUT) {
			set.addAnimation(new TranslateAnimation(-dx * 2, 0, -dy * 2, 0));
			set.addAnimation(new ScaleAnimation(2f, 1f, 2f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
		} else {
			set.addAnimation(new TranslateAnimation(dx, 0, dy, 0));
			set.addAnimation(new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
		}
		set.addAnimation(new AlphaAnimation(0f, 1f));
		return set;
	}
}

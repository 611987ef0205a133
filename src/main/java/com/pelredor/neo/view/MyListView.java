package com.pelredor.neo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with a pull-to-refresh header as its row 0. Pulling the list down while its top is
 * showing uncovers the header; releasing it once the header is fully out starts a refresh, which
 * the owner ends with onRefreshComplete. The owner decides through setRefreshState when a pull may
 * start (usually while one of the first rows is at the top).
 */
public class MyListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The header moves by a third of the finger's way, so a pull feels heavy. */
	private static final int RATIO = 3;

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** Shows the sub info line (tv_sub_info) in the header, under the update time. */
	public boolean isShowSubInfo;
	/** Time of the last refresh started by a pull, as shown in the header; "" if none yet. */
	public String lastUpdateTime = "";

	private OnRefreshListener refreshListener;
	private boolean isRefreshable = true;
	private int state = DONE;
	private boolean isRecorded;
	private float startY;

	private LinearLayout headView;
	private ProgressBar progress;
	private TextView tipsText;
	private TextView timeText;
	private TextView subInfoText;
	private int headHeight;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int pad = dp(8);
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);
		headView.setGravity(Gravity.CENTER_HORIZONTAL);
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(View.GONE);
		headView.addView(progress);
		tipsText = new TextView(context);
		tipsText.setGravity(Gravity.CENTER);
		tipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headView.addView(tipsText);
		timeText = new TextView(context);
		timeText.setGravity(Gravity.CENTER);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		timeText.setVisibility(View.GONE);
		headView.addView(timeText);
		subInfoText = new TextView(context);
		subInfoText.setId(R.id.tv_sub_info);
		subInfoText.setGravity(Gravity.CENTER);
		subInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		subInfoText.setVisibility(View.GONE);
		headView.addView(subInfoText);
		headView.setPadding(0, 0, 0, pad);
		updateHeader();
		measureHeader();
		addHeaderView(headView, null, false);
	}

	private int dp(int v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
				getResources().getDisplayMetrics());
	}

	/** Measures the header as it is when fully out, and tucks it away unless it is in use. */
	private void measureHeader() {
		int bottom = headView.getPaddingBottom();
		headView.setPadding(0, 0, 0, bottom);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		if (state == DONE)
			headView.setPadding(0, -headHeight, 0, bottom);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** Whether a pull may start now; owners pass "one of the first rows is at the top". */
	public void setRefreshState(boolean isRefreshable) {
		this.isRefreshable = isRefreshable;
	}

	/** Shows a stored update time in the header and keeps it as lastUpdateTime. */
	public void setUpdateTime(String time) {
		lastUpdateTime = time == null ? "" : time;
		updateHeader();
	}

	/** Ends a refresh: the header goes back out of sight, showing the time of this refresh. */
	public void onRefreshComplete() {
		state = DONE;
		updateHeader();
		headView.setPadding(0, -headHeight, 0, headView.getPaddingBottom());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// isShowSubInfo is a plain field: its value is taken up here.
		int want = isShowSubInfo ? View.VISIBLE : View.GONE;
		if (subInfoText.getVisibility() != want) {
			subInfoText.setVisibility(want);
			measureHeader();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			isRecorded = false;
		if (refreshListener != null && isRefreshable) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					isRecorded = true;
					startY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float y = ev.getY();
				if (!isRecorded && getFirstVisiblePosition() == 0) {
					isRecorded = true;
					startY = y;
				}
				if (state != REFRESHING && isRecorded) {
					int offset = (int) ((y - startY) / RATIO);
					int oldState = state;
					if (state == DONE) {
						if (offset > 0)
							state = PULL_TO_REFRESH;
					} else if (offset <= 0) {
						state = DONE;
					} else {
						state = offset >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					}
					if (state != DONE) {
						setSelection(0);
						headView.setPadding(0, offset - headHeight, 0, headView.getPaddingBottom());
					} else if (oldState != DONE) {
						headView.setPadding(0, -headHeight, 0, headView.getPaddingBottom());
					}
					if (oldState != state)
						updateHeader();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					updateHeader();
					headView.setPadding(0, -headHeight, 0, headView.getPaddingBottom());
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					lastUpdateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
							.format(new Date());
					updateHeader();
					headView.setPadding(0, 0, 0, headView.getPaddingBottom());
					refreshListener.onRefresh();
				}
				isRecorded = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void updateHeader() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsText.setText(R.string.mylistview_release_to_refresh);
			progress.setVisibility(View.GONE);
			break;
		case REFRESHING:
			tipsText.setText(R.string.mylistview_refreshing);
			progress.setVisibility(View.VISIBLE);
			break;
		default:
			tipsText.setText(R.string.mylistview_pull_to_refresh);
			progress.setVisibility(View.GONE);
			break;
		}
		int oldVisibility = timeText.getVisibility();
		if (lastUpdateTime.length() > 0) {
			timeText.setText(getContext().getString(R.string.mylistview_last_update, lastUpdateTime));
			timeText.setVisibility(View.VISIBLE);
		} else {
			timeText.setVisibility(View.GONE);
		}
		// The time line changes the header's height when it comes or goes.
		if (oldVisibility != timeText.getVisibility())
			measureHeader();
	}
}

/*
 * Stand-in for the unserved library CompactCalendarView (com.github.sundeepk): a plain View that
 * draws one month (weekday header, day numbers, a dot per day with events), reports a tapped day
 * to onDayClick, and moves a month on a horizontal swipe, reporting the new month's first day to
 * onMonthScroll.
 */
package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    private static final int ROWS = 7; // weekday header + up to six weeks

    private final List<Event> events = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private CompactCalendarViewListener listener;
    private TimeZone timeZone = TimeZone.getDefault();
    private Locale locale = Locale.getDefault();
    private boolean threeLetters;
    /** The first day of the shown month, at midnight. */
    private Calendar month;

    public CompactCalendarView(Context context) {
        this(context, null);
    }

    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        month = firstOfMonth(System.currentTimeMillis());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Date day = dayAt(e.getX(), e.getY());
                if (day != null && listener != null) {
                    listener.onDayClick(day);
                }
                return day != null;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) <= Math.abs(vy)) {
                    return false;
                }
                month.add(Calendar.MONTH, vx < 0 ? 1 : -1);
                invalidate();
                if (listener != null) {
                    listener.onMonthScroll(month.getTime());
                }
                return true;
            }
        });
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    public void setLocale(TimeZone timeZone, Locale locale) {
        this.timeZone = timeZone;
        this.locale = locale;
        month = firstOfMonth(month.getTimeInMillis());
        invalidate();
    }

    public void setUseThreeLetterAbbreviation(boolean use) {
        threeLetters = use;
        invalidate();
    }

    public void addEvents(List<Event> newEvents) {
        events.addAll(newEvents);
        invalidate();
    }

    public void removeAllEvents() {
        events.clear();
        invalidate();
    }

    private Calendar firstOfMonth(long millis) {
        Calendar c = Calendar.getInstance(timeZone, locale);
        c.setTimeInMillis(millis);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Column of the month's first day, counted from the locale's first day of the week. */
    private int firstColumn() {
        return (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
    }

    /** The day under a point, or null outside the month's days. */
    private Date dayAt(float x, float y) {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        int col = (int) (x / (getWidth() / 7f));
        int row = (int) (y / (getHeight() / (float) ROWS)) - 1;
        int day = row * 7 + col - firstColumn() + 1;
        if (row < 0 || col > 6 || day < 1 || day > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return null;
        }
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        return c.getTime();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed height, each row takes 40dp.
        int wanted = (int) (ROWS * 40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cw = getWidth() / 7f;
        float ch = getHeight() / (float) ROWS;
        float baseline = ch / 2 - (textPaint.ascent() + textPaint.descent()) / 2;
        // With three-letter abbreviation off, this stub draws the locale's full weekday names,
        // unlike the library, which then draws one-letter names; when it is on, the stub draws the
        // locale's short names.
        String[] names = threeLetters
                ? new DateFormatSymbols(locale).getShortWeekdays()
                : new DateFormatSymbols(locale).getWeekdays();
        for (int col = 0; col < 7; col++) {
            int weekday = (month.getFirstDayOfWeek() - 1 + col) % 7 + 1;
            canvas.drawText(names[weekday], cw * col + cw / 2, baseline, textPaint);
        }
        int first = firstColumn();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar c = Calendar.getInstance(timeZone, locale);
        for (int day = 1; day <= days; day++) {
            int cell = first + day - 1;
            float cx = cw * (cell % 7) + cw / 2;
            float top = ch * (cell / 7 + 1);
            canvas.drawText(String.valueOf(day), cx, top + baseline, textPaint);
            for (Event e : events) {
                c.setTimeInMillis(e.getTimeInMillis());
                if (c.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                        && c.get(Calendar.MONTH) == month.get(Calendar.MONTH)
                        && c.get(Calendar.DAY_OF_MONTH) == day) {
                    dotPaint.setColor(e.getColor());
                    canvas.drawCircle(cx, top + ch * 0.85f, ch * 0.07f, dotPaint);
                    break;
                }
            }
        }
    }
}

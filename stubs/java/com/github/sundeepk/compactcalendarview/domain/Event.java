/*
 * Stand-in for the unserved library CompactCalendarView (com.github.sundeepk): a coloured marker
 * on one moment (epoch milliseconds) that the calendar draws as a dot under its day.
 */
package com.github.sundeepk.compactcalendarview.domain;

public class Event {

    private final int color;
    private final long timeInMillis;

    public Event(int color, long timeInMillis) {
        this.color = color;
        this.timeInMillis = timeInMillis;
    }

    public int getColor() {
        return color;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }
}

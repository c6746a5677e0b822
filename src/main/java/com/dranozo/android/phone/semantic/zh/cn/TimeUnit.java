package com.dranozo.android.phone.semantic.zh.cn;

import java.util.Date;

/**
 * One time expression found in a text: the expression as it stands in the cleaned text, the time
 * it names, and whether it named a day without a time of day.
 */
public class TimeUnit {
    public String text;
    public Date date;
    public boolean allDay;

    public TimeUnit(String text, Date date, boolean allDay) {
        this.text = text;
        this.date = date;
        this.allDay = allDay;
    }

    public Date getDate() {
        return date;
    }

    public boolean isAllDay() {
        return allDay;
    }
}

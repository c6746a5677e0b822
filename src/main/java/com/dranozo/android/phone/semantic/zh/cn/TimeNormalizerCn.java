package com.dranozo.android.phone.semantic.zh.cn;

import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.semantic.parser.TextCleaner;

/**
 * 中文时间表达式识别. The grammar (asset semantic/TimeExp_cn.m) is a regular expression over the
 * cleaned text: an optional day part (a count of minutes, hours, days, weeks, months or years
 * "后", a date, 今天/明天..., 下周三, 下个月5号), an optional part of the day (上午, 下午, 今晚...)
 * and an optional clock time (3点, 3点半, 3点1刻, 15:30). Each match with a day or a clock time
 * is one TimeUnit. A unit without a day takes the previous unit's day, and its afternoon, so
 * "明天下午3点到5点" ends at 17:00 tomorrow. A day without a clock time gets the default time.
 * Without a grammar nothing is found.
 */
public class TimeNormalizerCn {

    public Pattern grammar;
    public boolean preferFuture = false;
    public TimeUnit[] units = new TimeUnit[0];

    public TimeNormalizerCn(String grammarText) {
        grammar = grammarText == null ? null : Pattern.compile(grammarText.trim(), Pattern.COMMENTS);
    }

    /**
     * With preferFuture, a day, date or week day without a year, month or week that has passed
     * moves on to the next one, and a clock time alone that has passed moves to tomorrow.
     */
    public void setPreferFuture(boolean preferFuture) {
        this.preferFuture = preferFuture;
    }

    public void parse(String text) {
        List<TimeUnit> list = new ArrayList<>();
        if (grammar != null && text != null) {
            Matcher m = grammar.matcher(TextCleaner.clean(text));
            Calendar previous = null;
            while (m.find()) {
                Calendar c = resolve(m, previous);
                if (c != null) {
                    list.add(new TimeUnit(m.group(), c.getTime(), m.group("hour") == null && !isOffsetTime(m)));
                    previous = c;
                }
            }
        }
        units = list.toArray(new TimeUnit[0]);
    }

    public TimeUnit[] getTimeUnit() {
        return units;
    }

    private static boolean isOffsetTime(Matcher m) {
        String unit = m.group("unit");
        return unit != null && (unit.equals("分钟") || unit.equals("小时") || (unit.equals("天") && m.group("num").equals("半")));
    }

    private static String first(Matcher m, String... groups) {
        for (String g : groups) {
            if (m.group(g) != null) return m.group(g);
        }
        return null;
    }

    private static boolean isPastDay(Calendar c, Calendar now) {
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR) < now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time one match names, or null when it names neither a day nor a clock time.
     */
    private Calendar resolve(Matcher m, Calendar previous) {
        Calendar now = Calendar.getInstance();
        Calendar c = (Calendar) now.clone();
        String period = m.group("period") == null ? "" : m.group("period");
        String hour = m.group("hour");
        String num = m.group("num");
        String year = first(m, "y1", "y2"), month = first(m, "m1", "m2"), day = first(m, "d1", "d2", "d3", "d4");
        String weekDay = first(m, "wd", "wd2"), week = m.group("wk"), rday = m.group("rday");
        boolean hasDay = true;
        if (num != null) {
            boolean half = num.equals("半");
            int n = half ? 0 : Integer.parseInt(num);
            switch (m.group("unit")) {
                case "分钟":
                    c.add(Calendar.MINUTE, n);
                    break;
                case "小时":
                    c.add(Calendar.MINUTE, half ? 30 : n * 60);
                    break;
                case "天":
                    c.add(Calendar.HOUR_OF_DAY, half ? 12 : n * 24);
                    break;
                case "周":
                    c.add(Calendar.DATE, n * 7);
                    break;
                case "月":
                    c.add(Calendar.MONTH, n);
                    break;
                default:
                    c.add(Calendar.YEAR, n);
            }
        } else if (month != null || day != null && m.group("mon") == null) {
            if (year != null) c.set(Calendar.YEAR, year.length() == 2 ? 2000 + Integer.parseInt(year) : Integer.parseInt(year));
            if (month != null) c.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            c.set(Calendar.DATE, day == null ? 1 : Integer.parseInt(day));
            if (preferFuture && year == null && isPastDay(c, now)) c.add(month == null ? Calendar.MONTH : Calendar.YEAR, 1);
        } else if (rday != null) {
            String[] names = {"前天", "昨天", "今天", "明天", "后天", "大后天"};
            int offset = rday.equals("今日") ? 0 : rday.equals("明日") || rday.equals("次日") ? 1 : java.util.Arrays.asList(names).indexOf(rday) - 2;
            c.add(Calendar.DATE, offset);
        } else if (week != null || weekDay != null) {
            int weeks = week == null || week.startsWith("本") || week.startsWith("这") ? 0 : week.equals("下下") ? 2 : week.startsWith("下") ? 1 : -1;
            // From today back to Monday, then on by whole weeks and to the week day (1 Monday .. 7 Sunday).
            c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) + weeks * 7 + (weekDay == null ? 0 : Integer.parseInt(weekDay) - 1));
            if (preferFuture && week == null && isPastDay(c, now)) c.add(Calendar.DATE, 7);
        } else if (m.group("mon") != null) {
            if (m.group("mon").startsWith("下")) c.add(Calendar.MONTH, 1);
            c.set(Calendar.DATE, day == null ? 1 : Integer.parseInt(day));
        } else {
            hasDay = period.startsWith("今") || period.startsWith("明");
            if (period.startsWith("明")) c.add(Calendar.DATE, 1);
            if (!hasDay && hour == null) return null;
            if (!hasDay && previous != null) {
                c.set(previous.get(Calendar.YEAR), previous.get(Calendar.MONTH), previous.get(Calendar.DATE));
            }
        }
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (hour == null) {
            return num != null && isOffsetTime(m) ? c : DateTime.setDefaultTime(c);
        }
        int h = Integer.parseInt(hour);
        int min = m.group("min") != null ? Integer.parseInt(m.group("min"))
                : m.group("half") != null ? 30 : m.group("qtr") != null ? 15 * Integer.parseInt(m.group("qtr")) : 0;
        if (period.matches("下午|傍晚|晚上|夜里|今晚|明晚") && h < 12 || period.equals("中午") && h < 11) {
            h += 12;
        } else if (period.equals("凌晨") && h == 12) {
            h = 0;
        } else if (period.isEmpty() && previous != null && previous.get(Calendar.HOUR_OF_DAY) >= 12 && h < 12) {
            h += 12;
        }
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        if (preferFuture && !hasDay && previous == null && c.before(now)) c.add(Calendar.DATE, 1);
        return c;
    }
}

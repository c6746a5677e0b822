/*
 * Parses an RRULE string into fields, writes it back with getRuleStr and lists occurrences with
 * getDates. setStartTime must come first: without a start getDates returns an empty list, and
 * every period is built from a clone of that start. getDates walks periods 0, 1, 2 and on through
 * expandPeriod, which picks candidate days using daysOfMonth and the match helpers. getDates then
 * drops days before the start and applies COUNT, UNTIL and its own window.
 */
package com.dranozo.entity;

import com.dranozo.utils.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A repeat rule in the iCalendar RRULE form, for example "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU;COUNT=5;".
 * UNTIL is written in UTC with a trailing Z and read back as local time. getDates lists the
 * occurrences from the start time.
 */
public class RecurRule {

    /**
     * Parsed with valueOf on the upper-cased text, so "weekly" works but an unknown name throws
     * IllegalArgumentException.
     */
    public enum FreqType {
        YEARLY, MONTHLY, WEEKLY, DAILY, HOURLY, MINUTELY, SECONDLY
    }

    /**
     * One BYDAY token: "MO" (nth 0, every Monday of the period), "2MO" (the second Monday),
     * "-1FR" (the last Friday).
     */
    public static class NthWeekdayRule {
        public int nth = 0;
        public DateTime.DayOfWeek weekday = DateTime.DayOfWeek.Monday;

        public NthWeekdayRule(String token) throws Exception {
            // The weekday code is the last two letters; Math.max keeps a one-letter token whole so
            // the length check below rejects it.
            String code = token.substring(Math.max(0, token.length() - 2)).toUpperCase();
            int index = WEEKDAY_CODES.indexOf(code);
            // The index must be even so only whole codes count; "UM" occurs inside "SUMO" at the
            // odd index 1 and is rejected.
            if (code.length() < 2 || index < 0 || index % 2 != 0) {
                throw new Exception("BYDAY error: " + token);
            }
            // Example: for "-1FR", "FR" is at index 10, giving DayOfWeek value 5.
            weekday = DateTime.DayOfWeek.valueOf(index / 2);
            // What precedes the code is the signed ordinal: "+2MO" gives 2, "-1FR" gives -1 and
            // "MO" gives 0. A non-number such as "XMO" makes parseInt throw.
            String n = token.substring(0, token.length() - 2).replace("+", "");
            nth = n.isEmpty() ? 0 : Integer.parseInt(n);
        }

        @Override
        public String toString() {
            // Writes the form it reads, minus any "+"; nth -1 with Friday gives "-1FR".
            return (nth == 0 ? "" : String.valueOf(nth)) + WEEKDAY_CODES.substring(weekday.value() * 2, weekday.value() * 2 + 2);
        }
    }

    // Two letters a day, Sunday first, so a code's index / 2 is its DayOfWeek value
    private static final String WEEKDAY_CODES = "SUMOTUWETHFRSA";
    /**
     * Caps how many periods getDates examines, so a rule with no COUNT or UNTIL, or whose filters
     * never match, still ends.
     */
    private static final int MAX_PERIODS = 20000;

    public FreqType freq = null;
    public List<Integer> byMonth = new ArrayList<>();
    public List<Integer> byMonthDay = new ArrayList<>();
    public List<Integer> byYearDay = new ArrayList<>();
    public List<Integer> byWeekNo = new ArrayList<>();
    public List<Integer> byHour = new ArrayList<>();
    public List<Integer> byMinute = new ArrayList<>();
    public List<NthWeekdayRule> byDay = new ArrayList<>();
    /**
     * At least 1, as the constructor checks.
     */
    private int interval = 1;
    /**
     * 0 means no COUNT; getDates and getRuleStr only honour values above 0, so a parsed 0 or
     * negative count acts as no limit.
     */
    private int count = 0;
    private Calendar until = null;
    private Calendar startTime = null;

    public RecurRule(String rrule) throws Exception {
        if (rrule == null || rrule.trim().isEmpty()) {
            throw new Exception("RRULE is empty");
        }
        // Empty parts are skipped, so a trailing ";" is fine; a repeated key keeps its last value,
        // and unknown keys are ignored.
        for (String part : rrule.trim().split(";")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            // A key of at least one character must come before "="; "=X" or a part without "="
            // throws.
            if (eq < 1) {
                throw new Exception("RRULE error: " + part);
            }
            String key = part.substring(0, eq).trim().toUpperCase();
            String value = part.substring(eq + 1).trim();
            switch (key) {
                case "FREQ":
                    freq = FreqType.valueOf(value.toUpperCase());
                    break;
                case "INTERVAL":
                    interval = Integer.parseInt(value);
                    if (interval < 1) {
                        throw new Exception("INTERVAL error: " + value);
                    }
                    break;
                case "COUNT":
                    count = Integer.parseInt(value);
                    break;
                case "UNTIL":
                    until = parseUntil(value);
                    break;
                case "BYMONTH":
                    byMonth = parseInts(value);
                    break;
                case "BYMONTHDAY":
                    byMonthDay = parseInts(value);
                    break;
                case "BYYEARDAY":
                    byYearDay = parseInts(value);
                    break;
                case "BYWEEKNO":
                    byWeekNo = parseInts(value);
                    break;
                case "BYHOUR":
                    byHour = parseInts(value);
                    break;
                case "BYMINUTE":
                    byMinute = parseInts(value);
                    break;
                case "BYDAY":
                    // A fresh list each time, so a repeated BYDAY replaces the earlier one rather
                    // than adding to it.
                    byDay = new ArrayList<>();
                    for (String token : value.split(",")) {
                        byDay.add(new NthWeekdayRule(token.trim()));
                    }
                    break;
                default:
                    break;
            }
        }
        // FREQ is the only required key; the others keep their defaults.
        if (freq == null) {
            throw new Exception("RRULE has no FREQ");
        }
    }

    public static List<Integer> parseInts(String value) {
        List<Integer> list = new ArrayList<>();
        for (String s : value.split(",")) {
            // A leading "+" is dropped, so "1,+15,-1" gives [1, 15, -1]; a blank or non-numeric
            // entry throws NumberFormatException.
            list.add(Integer.parseInt(s.trim().replace("+", "")));
        }
        return list;
    }

    /** UNTIL as local time; a trailing Z means the text is UTC. A bare date means the end of that day. */
    public static Calendar parseUntil(String value) throws Exception {
        // An 8-character value is a bare yyyyMMdd date; appending T235959 makes UNTIL include that
        // whole day.
        String s = value.length() == 8 ? value + "T235959" : value;
        Calendar cal = DateTime.parseCompact(s);
        if (cal != null && s.endsWith("Z")) {
            DateTime.toLocal(cal);
        }
        return cal;
    }

    public int getInterval() {
        return interval;
    }

    public int getCount() {
        return count;
    }

    public Calendar getUntil() {
        return until;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    /**
     * The rule text without a trailing ";", e.g. "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU"; withEnd adds
     * COUNT or UNTIL.
     */
    public String getRuleStr(boolean withEnd) {
        // Keys are written in a fixed order, whatever order the parsed text had. WEEKLY, interval
        // 2, BYDAY MO,TU and COUNT 5 give "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TU;COUNT=5".
        StringBuilder sb = new StringBuilder("FREQ=").append(freq.name()).append(";INTERVAL=").append(interval);
        appendList(sb, "BYMONTH", byMonth);
        appendList(sb, "BYWEEKNO", byWeekNo);
        appendList(sb, "BYYEARDAY", byYearDay);
        appendList(sb, "BYMONTHDAY", byMonthDay);
        appendList(sb, "BYDAY", byDay);
        appendList(sb, "BYHOUR", byHour);
        appendList(sb, "BYMINUTE", byMinute);
        if (withEnd) {
            // COUNT wins when both are set, so only one end part is written.
            if (count > 0) {
                sb.append(";COUNT=").append(count);
            } else if (until != null) {
                // The conversion works on a clone, so the stored until is left as it was.
                sb.append(";UNTIL=").append(DateTime.formatCompact(DateTime.toUtc((Calendar) until.clone()), true));
            }
        }
        return sb.toString();
    }

    private static void appendList(StringBuilder sb, String key, List<?> list) {
        // An empty list writes nothing, so an absent BY part stays absent.
        if (list == null || list.isEmpty()) {
            return;
        }
        sb.append(';').append(key).append('=');
        for (int i = 0; i < list.size(); i++) {
            // Elements print with toString; for BYDAY that is NthWeekdayRule.toString.
            sb.append(i > 0 ? "," : "").append(list.get(i));
        }
    }

    /**
     * The end part of a rule text, "COUNT=n;" or "UNTIL=...;", or "" when it has none.
     */
    public static String extractEndStr(String rule) {
        if (rule == null) {
            return "";
        }
        // Takes the first COUNT or UNTIL part, trimmed and matched without regard to case;
        // "FREQ=DAILY;COUNT=3" gives "COUNT=3;".
        for (String part : rule.split(";")) {
            String p = part.trim();
            if (p.toUpperCase().startsWith("COUNT=") || p.toUpperCase().startsWith("UNTIL=")) {
                return p + ";";
            }
        }
        return "";
    }

    public static String getCountPart(String rule) {
        // Gives the same result as extractEndStr, UNTIL parts included.
        return extractEndStr(rule);
    }

    /**
     * Occurrences after 'after' (all from the start when null) and not later than 'to'; past 'to'
     * it goes on until the list holds atLeast dates. COUNT and UNTIL are kept. No start time gives
     * an empty list.
     */
    public List<Calendar> getDates(Calendar after, Calendar to, int atLeast) {
        List<Calendar> result = new ArrayList<>();
        if (startTime == null) {
            return result;
        }
        // Counts every occurrence from the start, including those held back by 'after', so COUNT
        // limits the whole series, not the returned part.
        int n = 0;
        for (int p = 0; p < MAX_PERIODS; p++) {
            List<Calendar> candidates = expandPeriod(p);
            for (Calendar c : candidates) {
                // The first period can hold days before the start, such as the Monday of a WEEKLY
                // rule starting on a Wednesday; they are neither returned nor counted.
                if (c.before(startTime)) {
                    continue;
                }
                // Checked before counting the candidate, so with COUNT=3 the fourth occurrence
                // ends the walk. UNTIL is inclusive: only a later candidate stops it.
                if ((count > 0 && n >= count) || (until != null && c.after(until))) {
                    return result;
                }
                n++;
                // 'after' is exclusive: an occurrence equal to it is counted but not returned.
                if (after != null && !c.after(after)) {
                    continue;
                }
                // Past 'to', the walk stops only once atLeast dates are held. With atLeast 3 and
                // one occurrence up to 'to', the next two are added and the third beyond 'to'
                // stops it; with atLeast 0 the first date past 'to' stops it.
                if (to != null && c.after(to) && result.size() >= atLeast) {
                    return result;
                }
                // Dates come out in ascending order, since each period is sorted and the periods
                // move forward.
                result.add(c);
            }
        }
        return result;
    }

    // The dates of the p-th period counted from the start, sorted, before the COUNT/UNTIL checks
    private List<Calendar> expandPeriod(int p) {
        List<Calendar> list = new ArrayList<>();
        // Each period starts from a fresh clone of the start, so the step p * interval is always
        // measured from the start rather than accumulated.
        Calendar base = (Calendar) startTime.clone();
        switch (freq) {
            case SECONDLY:
                // Sub-daily frequencies give one candidate per period and apply no BY filter.
                base.add(Calendar.SECOND, p * interval);
                list.add(base);
                break;
            case MINUTELY:
                base.add(Calendar.MINUTE, p * interval);
                list.add(base);
                break;
            case HOURLY:
                base.add(Calendar.HOUR_OF_DAY, p * interval);
                list.add(base);
                break;
            case DAILY:
                base.add(Calendar.DATE, p * interval);
                // A day that fails any filter leaves the period empty, and that period still
                // counts toward MAX_PERIODS.
                if (matchesMonth(base) && matchesMonthDay(base) && matchesWeekday(base)) {
                    list.add(base);
                }
                break;
            case WEEKLY:
                // Weeks start on Monday
                int fromMonday = (base.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // fromMonday is the number of days back to that week's Monday: Sunday (1) gives 6,
                // Monday (2) gives 0 and Saturday (7) gives 5. Adding p * interval * 7 then moves
                // whole weeks.
                base.add(Calendar.DATE, -fromMonday + p * interval * 7);
                for (int i = 0; i < 7; i++) {
                    Calendar day = DateTime.addDays(base, i);
                    // Without BYDAY the week yields only the start's weekday.
                    boolean wanted = byDay.isEmpty()
                            ? day.get(Calendar.DAY_OF_WEEK) == startTime.get(Calendar.DAY_OF_WEEK)
                            : matchesWeekday(day);
                    if (wanted && matchesMonth(day)) {
                        list.add(day);
                    }
                }
                break;
            case MONTHLY:
                // Moving to day 1 before adding months keeps Calendar.add from clamping the day,
                // which would turn a start on day 31 into day 30 or 28 in later months.
                base.set(Calendar.DAY_OF_MONTH, 1);
                base.add(Calendar.MONTH, p * interval);
                if (matchesMonth(base)) {
                    // With no BYMONTHDAY or BYDAY, a month shorter than the start's day yields
                    // nothing, so a start on day 31 skips 30-day months.
                    list.addAll(daysOfMonth(base));
                }
                break;
            case YEARLY:
                base.set(Calendar.DAY_OF_MONTH, 1);
                base.add(Calendar.YEAR, p * interval);
                if (!byYearDay.isEmpty()) {
                    // 365 or 366, for the year that base has reached.
                    int days = base.getActualMaximum(Calendar.DAY_OF_YEAR);
                    for (int d : byYearDay) {
                        // Negative entries count from the year's end: -1 in a 365-day year gives
                        // 365. An out-of-range entry, and 0, which gives days + 1, are skipped.
                        int yd = d > 0 ? d : days + d + 1;
                        if (yd >= 1 && yd <= days) {
                            Calendar day = (Calendar) base.clone();
                            day.set(Calendar.DAY_OF_YEAR, yd);
                            list.add(day);
                        }
                    }
                    // BYYEARDAY decides alone; this branch never consults BYMONTH, BYMONTHDAY or
                    // BYDAY.
                    break;
                }
                // Without BYMONTH the start's month is used; the +1 turns Calendar's 0-based month
                // into BYMONTH's 1-to-12 numbering.
                List<Integer> months = byMonth.isEmpty()
                        ? Collections.singletonList(startTime.get(Calendar.MONTH) + 1) : byMonth;
                for (int m : months) {
                    Calendar month = (Calendar) base.clone();
                    // base is on day 1, so setting the month cannot spill into the next one.
                    month.set(Calendar.MONTH, m - 1);
                    list.addAll(daysOfMonth(month));
                }
                break;
        }
        // Calendar compares by instant, so sorting puts the period in time order for getDates.
        Collections.sort(list);
        return list;
    }

    // Days of the month of 'month' (its day is 1) picked by BYMONTHDAY and BYDAY, or the start's day
    private List<Calendar> daysOfMonth(Calendar month) {
        List<Calendar> list = new ArrayList<>();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            Calendar day = (Calendar) month.clone();
            day.set(Calendar.DAY_OF_MONTH, d);
            boolean wanted;
            if (byMonthDay.isEmpty() && byDay.isEmpty()) {
                // With neither filter, the start's day of the month is the single pick.
                wanted = d == startTime.get(Calendar.DAY_OF_MONTH);
            } else {
                // Each filter passes when it is empty, so BYDAY alone picks by weekday and
                // BYMONTHDAY alone picks by date.
                wanted = matchesMonthDay(day) && matchesWeekday(day);
            }
            if (wanted) {
                list.add(day);
            }
        }
        return list;
    }

    private boolean matchesMonth(Calendar day) {
        return byMonth.isEmpty() || byMonth.contains(day.get(Calendar.MONTH) + 1);
    }

    private boolean matchesMonthDay(Calendar day) {
        if (byMonthDay.isEmpty()) {
            return true;
        }
        int d = day.get(Calendar.DAY_OF_MONTH);
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        // d - last - 1 is the day counted from the end: in a 30-day month, day 30 gives -1 and day
        // 29 gives -2.
        return byMonthDay.contains(d) || byMonthDay.contains(d - last - 1);
    }

    // nth counts within the month (from its end when negative); 0 matches every such weekday
    private boolean matchesWeekday(Calendar day) {
        if (byDay.isEmpty()) {
            return true;
        }
        // Sunday becomes 0 and Saturday 6, the order of WEEKDAY_CODES.
        int weekday = day.get(Calendar.DAY_OF_WEEK) - 1;
        int d = day.get(Calendar.DAY_OF_MONTH);
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (NthWeekdayRule rule : byDay) {
            if (rule.weekday.value() != weekday) {
                continue;
            }
            // A positive nth counts 7-day blocks from day 1, so "2MO" matches a Monday on days 8
            // to 14. A negative nth counts back from the last day, so in a 31-day month "-1FR"
            // matches a Friday on days 25 to 31. nth is taken within the month even for WEEKLY and
            // YEARLY rules.
            if (rule.nth == 0 || (rule.nth > 0 && (d - 1) / 7 + 1 == rule.nth)
                    || (rule.nth < 0 && (last - d) / 7 + 1 == -rule.nth)) {
                return true;
            }
        }
        return false;
    }
}

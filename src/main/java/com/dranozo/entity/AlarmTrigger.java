/*
 * Parses one trigger string into a type with either a signed amount or a fixed time, and apply
 * turns that into an alarm time for a given start. Text that does not match either form leaves
 * type as ERROR, and apply then answers null.
 */
package com.dranozo.entity;

import com.dranozo.utils.DateTime;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An alarm trigger string: "TRIGGER:-PT15M", "TRIGGER:-P1D", "TRIGGER:-P0M" (at the start time) or
 * "TRIGGER;VALUE=DATE-TIME:yyyyMMdd'T'HHmmss" (a fixed local time; a trailing Z means UTC).
 */
public class AlarmTrigger {

    public enum TriggerType {
        MINUTE, HOUR, DAY, WEEK, MONTH, VALUE, NOW, ERROR
    }

    /**
     * Groups: 1 is the sign, 2 is "T" or empty, 3 is the count, 4 is the unit letter.
     */
    private static final Pattern DURATION = Pattern.compile("^TRIGGER:([+-]?)P(T?)(\\d+)([MHDW])$");
    private static final String VALUE_PREFIX = "TRIGGER;VALUE=DATE-TIME:";

    public TriggerType type = TriggerType.ERROR;
    /** Negative means before the start time. */
    public int amount = 0;
    public Calendar time = null;

    public AlarmTrigger(String trigger) {
        String s = trigger == null ? "" : trigger.trim();
        if (s.startsWith(VALUE_PREFIX)) {
            String value = s.substring(VALUE_PREFIX.length());
            try {
                time = DateTime.parseCompact(value);
                // Only a trailing Z shifts the parsed time to local time.
                if (time != null && value.endsWith("Z")) {
                    DateTime.toLocal(time);
                }
            } catch (Exception e) {
                time = null;
            }
            // type becomes VALUE only when a time was parsed, which apply relies on when it clones
            // time.
            type = time == null ? TriggerType.ERROR : TriggerType.VALUE;
            return;
        }
        Matcher m = DURATION.matcher(s);
        if (!m.find()) {
            return;
        }
        boolean isTime = !m.group(2).isEmpty();
        String unit = m.group(4);
        if (isTime) {
            // M means minutes after T and months without it, so "-PT15M" is MINUTE and "-P1M" is
            // MONTH; "PT1D" and "P1H" stay ERROR.
            type = unit.equals("M") ? TriggerType.MINUTE : unit.equals("H") ? TriggerType.HOUR : TriggerType.ERROR;
        } else {
            type = unit.equals("D") ? TriggerType.DAY : unit.equals("W") ? TriggerType.WEEK
                    : unit.equals("M") ? TriggerType.MONTH : TriggerType.ERROR;
        }
        if (type == TriggerType.ERROR) {
            return;
        }
        // "-PT15M" gives 15 × -1 = -15, while no sign or "+" keeps the count positive. A count too
        // large for int makes parseInt throw NumberFormatException out of the constructor.
        amount = Integer.parseInt(m.group(3)) * (m.group(1).equals("-") ? -1 : 1);
        if (amount == 0) {
            // Zero in any unit, as in "-P0M", means the start time itself.
            type = TriggerType.NOW;
        }
    }

    /**
     * The alarm time for a thing starting at start; null when it cannot be worked out (a relative
     * trigger without a start, or a bad trigger).
     */
    public Calendar apply(Calendar start) {
        // A fixed time ignores start, so it is answered even when start is null.
        if (type == TriggerType.VALUE) {
            return (Calendar) time.clone();
        }
        if (start == null) {
            return null;
        }
        switch (type) {
            case NOW:
                return (Calendar) start.clone();
            case MINUTE:
                return DateTime.addMinutes(start, amount);
            case HOUR:
                return DateTime.addHours(start, amount);
            case DAY:
                return DateTime.addDays(start, amount);
            case WEEK:
                // A week is 7 days, so amount -2 moves back 14 days.
                return DateTime.addDays(start, amount * 7);
            case MONTH:
                return DateTime.addMonths(start, amount);
            default:
                return null;
        }
    }
}

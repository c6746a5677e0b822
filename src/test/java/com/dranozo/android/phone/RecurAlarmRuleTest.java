/*
 * Parses repeat rule strings with RecurRule and alarm trigger strings with AlarmTrigger, then
 * checks the dates and times they produce and the strings they write back. dates() expands a rule
 * from a given start up to the end of 2027 and keeps the first few occurrences as minute-level
 * text.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dranozo.entity.AlarmTrigger;
import com.dranozo.entity.RecurRule;
import com.dranozo.utils.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Repeat rules and alarm triggers as the time, repeat and alarm dialogs write them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurAlarmRuleTest {

    private static List<String> dates(String rule, String start, int max) throws Exception {
        RecurRule r = new RecurRule(rule);
        r.setStartTime(DateTime.parseDateTime(start));
        List<String> list = new ArrayList<>();
        // Every occurrence up to the bound is produced; the loop keeps only the first max of them.
        for (Calendar c : r.getDates(null, DateTime.parseDateTime("2027-12-31T00:00:00"), 0)) {
            if (list.size() < max) {
                list.add(DateTime.formatDateMinute(c));
            }
        }
        return list;
    }

    @Test
    public void weeklyRuleGivesTheChosenDaysEveryOtherWeekUpToCount() throws Exception {
        // Worked case: the start, 2026-01-05, is a Monday. The rule gives the 5th and 7th, skips
        // the week of the 12th, gives the 19th and 21st, then 2 February. COUNT=5 ends the list
        // there even though up to 10 were allowed.
        assertEquals("[2026-01-05 09:00, 2026-01-07 09:00, 2026-01-19 09:00, 2026-01-21 09:00, 2026-02-02 09:00]",
                dates("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5;", "2026-01-05T09:00:00", 10).toString());
        RecurRule r = new RecurRule("FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;");
        // Written back with false, the rule gains INTERVAL=1 and loses its trailing semicolon.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR", r.getRuleStr(false));
    }

    @Test
    public void monthlyRulesSkipMonthsWithoutTheDayAndFindTheLastWeekday() throws Exception {
        // -1FR means the last Friday of each month: 30 January, 27 February and 27 March 2026.
        assertEquals("[2026-01-30 08:00, 2026-02-27 08:00, 2026-03-27 08:00]",
                dates("FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR;", "2026-01-01T08:00:00", 3).toString());
        // BYMONTHDAY=31 skips February and April, which have no 31st, so the dates fall in
        // January, March and May.
        assertEquals("[2026-01-31 08:00, 2026-03-31 08:00, 2026-05-31 08:00]",
                dates("FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=31;", "2026-01-31T08:00:00", 3).toString());
        // UNTIL is written in UTC and read back as the same local time
        RecurRule r = new RecurRule("FREQ=MONTHLY;UNTIL=" + DateTime.formatCompact(
                DateTime.toUtc(DateTime.parseDateTime("2026-03-15T00:00:00")), true) + ";");
        assertEquals("2026-03-15T00:00:00", DateTime.formatIso(r.getUntil()));
        r.setStartTime(DateTime.parseDateTime("2026-01-10T08:00:00"));
        // Starting 10 January with UNTIL 15 March gives 10 January, 10 February and 10 March,
        // which is 3 dates.
        assertEquals(3, r.getDates(null, DateTime.parseDateTime("2027-01-01T00:00:00"), 0).size());
        // extractEndStr pulls just the UNTIL part, with its semicolon, out of the full rule string
        // written with true.
        assertEquals("UNTIL=" + DateTime.formatCompact(DateTime.toUtc(DateTime.parseDateTime("2026-03-15T00:00:00")), true) + ";",
                RecurRule.extractEndStr(r.getRuleStr(true)));
    }

    @Test
    public void eachTriggerKindGivesItsAlarmTime() {
        Calendar start = DateTime.parseDateTime("2026-03-10T09:00:00");
        // Each row holds a trigger string, the expected type name and the expected alarm time for
        // a start of 2026-03-10 09:00.
        String[][] cases = {
                {"TRIGGER:-P0M", "NOW", "2026-03-10T09:00:00"},
                {"TRIGGER:-PT15M", "MINUTE", "2026-03-10T08:45:00"},
                {"TRIGGER:-PT1H", "HOUR", "2026-03-10T08:00:00"},
                {"TRIGGER:-P3D", "DAY", "2026-03-07T09:00:00"},
                {"TRIGGER:-P1W", "WEEK", "2026-03-03T09:00:00"},
                {"TRIGGER:-P1M", "MONTH", "2026-02-10T09:00:00"},
                {"TRIGGER;VALUE=DATE-TIME:20260301T073000", "VALUE", "2026-03-01T07:30:00"},
        };
        for (String[] c : cases) {
            AlarmTrigger t = new AlarmTrigger(c[0]);
            // The trigger string is used as the assert message, so a failure names its case.
            assertEquals(c[0], c[1], t.type.name());
            assertEquals(c[0], c[2], DateTime.formatIso(t.apply(start)));
        }
        // amount keeps the sign: 15 minutes before gives -15.
        assertEquals(-15, new AlarmTrigger("TRIGGER:-PT15M").amount);
        // A duration with no number parses as ERROR, and apply then returns null; a null start
        // also gives null.
        AlarmTrigger bad = new AlarmTrigger("TRIGGER:-PD");
        assertEquals(AlarmTrigger.TriggerType.ERROR, bad.type);
        assertNull(bad.apply(start));
        assertNull(new AlarmTrigger("TRIGGER:-PT15M").apply(null));
    }
}

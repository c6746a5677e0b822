/*
 * Tests DateTime's formats and time zone shifts: a compact timestamp round trip, the ISO
 * placeholder written for a null date (which the compact parser turns back into null), a toUtc and
 * fromUtc round trip, and the UTC hour under Berlin summer time.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dranozo.utils.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateTimeTest {

    @Test
    public void compactAndIsoFormsRoundTripAndNullDateStaysNull() throws Exception {
        Calendar c = DateTime.parseCompact("20261218T093000");
        assertEquals("20261218T093000", DateTime.formatCompact(c, false));
        assertEquals("0001-01-01T00:00:00", DateTime.formatIso(null));
        assertNull(DateTime.parseCompact(DateTime.formatIso(null)));
        long before = c.getTimeInMillis();
        assertEquals(before, DateTime.fromUtc(DateTime.toUtc(c)).getTimeInMillis());
    }

    @Test
    public void utcDigitsCountDaylightSavingTime() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        TimeZone.setDefault(berlin);
        // DateTime keeps its own time zone next to the JVM default, so both are set, and the
        // finally block restores both for later tests.
        DateTime.timeZone = berlin;
        try {
            Calendar summer = Calendar.getInstance();
            summer.set(2026, Calendar.JULY, 1, 12, 0, 0);
            // Berlin runs two hours ahead of UTC in July, so 12:00 local time gives hour 10 in
            // UTC.
            assertEquals(10, DateTime.toUtc(summer).get(Calendar.HOUR_OF_DAY));
            assertEquals(12, DateTime.fromUtc(summer).get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(zone);
            DateTime.timeZone = zone;
        }
    }
}

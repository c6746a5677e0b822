package app.pool;

import java.io.PrintWriter;

/**
 * Utility class for chewing on durations.
 */
public final class DurationFormatter {
    /**
     * The lock for providing synchronization.
     */
    public static final Object LOCK = new Object();

    /**
     * The global buffer for printing output. Very limited in memory
     * usage.
     */
    public static char[] buffer = new char[24];

    /**
     * Print a duration into a print writer.
     *
     * @param duration current duration to be formatted.
     * @param startTime starting time for the duration.
     * @param from      the inner writer.
     */
    public static void printDurationSince(long duration, long startTime, PrintWriter from) {
        if (duration == 0) {
            from.print("--");
        } else {
            printDurationPadded(duration - startTime, from, 0);
        }
    }

    /**
     * Print a duration without a starting time.
     *
     * @param duration updated duration.
     * @param from     the inner writer.
     */
    public static void printDuration(long duration, PrintWriter from) {
        printDurationPadded(duration, from, 0);
    }

    /**
     * Print the contents of a duration.
     *
     * @param duration The real duration to format.
     * @param from     The writer to append into.
     * @param width    The width for alignment.
     */
    public static void printDurationPadded(long duration, PrintWriter from, int width) {
        synchronized (LOCK) {
            int len = formatDuration(duration, width);
            from.print(new String(buffer, 0, len));
        }
    }

    /**
     * FORMAT THE DURATION. The first step is to get the unsigned
     * value of the duration (make it positive). Afterwards, remove
     * the milliseconds extracting seconds, minutes, hours and days.
     *
     * After the extraction, determine the space that will be required
     * by measuring the length of each unit (duration). Finally, store
     * the characters in the right order, if necessary, pad with space
     * on the left.
     *
     * @param duration The real format duration.
     * @param width    The parameter for alignment.
     * @return the formatted, total length.
     */
    public static int formatDuration(long duration, int width) {

        if (buffer.length < width) buffer = new char[width];

        char[] str = buffer;
        int pos;

        // Handle the trivial case, padded to the width.
        if (duration == 0) {
            pos = 0;
            for (int i = width - 1; pos < i; pos++) str[pos] = ' ';

            str[pos] = '0';
            return pos + 1;
        }

        char sign;
        if (duration > 0) {
            sign = '+';
        } else {
            sign = '-';
            duration = -duration;
        }

        int milliSecond = (int) (duration % 1000);
        int seconds = (int) Math.floor(duration / 1000);
        int days, hours, minutes;

        // Split the seconds into days, hours, minutes and seconds.
        {
            if (seconds >= 24 * 60 * 60) {
                days = seconds / (24 * 60 * 60);
                seconds -= days * (24 * 60 * 60);
            } else {
                days = 0;
            }

            if (seconds >= 60 * 60) {
                hours = seconds / (60 * 60);
                seconds -= hours * (60 * 60);
            } else {
                hours = 0;
            }

            if (seconds >= 60) {
                minutes = seconds / 60;
                seconds -= minutes * 60;
            } else {
                minutes = 0;
            }
        }

        // Measure the output to pad it to the width.
        if (width != 0) {
            int len = unitWidth(days, 1, false, 0);
            len += unitWidth(hours, 1, len > 0, 2);
            len += unitWidth(minutes, 1, len > 0, 2);
            len += unitWidth(seconds, 1, len > 0, 2);
            len += 1 + unitWidth(milliSecond, 2, true, (len > 0) ? 3 : 0);
            // The extra one is for the sign.

            // Leading spaces
            for (pos = 0; len < width; len++) str[pos++] = ' ';
        } else {
            pos = 0;
        }

        // Sign char
        str[pos++] = sign;
        final int start = pos;
        boolean sec = (width != 0);
        pos = appendUnit(str, days, 'd', pos, false, 0);
        pos = appendUnit(str, hours, 'h', pos, (pos != start), sec ? 2 : 0);
        pos = appendUnit(str, minutes, 'm', pos, (pos != start), sec ? 2 : 0);
        pos = appendUnit(str, seconds, 's', pos, (pos != start), sec ? 2 : 0);
        pos = appendUnit(str, milliSecond, 'm', pos, true, (sec && pos != start) ? 3 : 0);
        str[pos] = 's';
        return ++pos;
    }

    /**
     * Appends the digits of a unit followed by its suffix char.
     *
     * @param buffer   The current format buffer.
     * @param unit     the current unit being formatted.
     * @param unitType the suffix char written after the digits.
     * @param pos      The current position in the buffer.
     * @param force    Whether to write the unit even if it is zero.
     * @param minWidth Minimum digit count when forced.
     * @return the new position in the buffer.
     */
    public static int appendUnit(char[] buffer, int unit, char unitType, int pos,
                                  boolean force, int minWidth) {
        if (force || unit > 0) {
            final int startPos = pos;

            if ((force && minWidth >= 3) || unit > 99) {
                int digit = unit / 100;
                buffer[pos++] = (char) ('0' + digit);
                unit -= (digit * 100);
            }

            if ((force && minWidth >= 2) || unit > 9 || startPos != pos) {
                int digit = unit / 10;
                buffer[pos++] = (char) ('0' + digit);
                unit -= (digit * 10);
            }

            buffer[pos++] = (char) ('0' + unit);
            buffer[pos++] = unitType;
        }

        return pos;
    }

    /**
     * Detects unit width according to parameters passed.
     *
     * @param unit     The value of the current unit.
     * @param unitType The number of suffix chars after the digits.
     * @param force    Force the digit width.
     * @param minWidth Minimum value for the positions in the digit.
     * @return the width for the current unit.
     */
    public static int unitWidth(int unit, int unitType, boolean force, int minWidth) {
        if ((!force || minWidth < 3) && unit <= 99) {
            if ((!force || minWidth < 2) && unit <= 9) {
                if (force || unit > 0) return unitType + 1;
                return 0;
            }

            return unitType + 2;
        }

        return unitType + 3;
    }
}

/*
 * Reads the days and other count parameters, and turns milliseconds into the short text the answers show, such as
 * "2h 5m", "3d 4h" or "45s".
 */
package io.jenkins.plugins.dorametrics.util;

import java.math.BigInteger;

/** Count parsing and short duration text. */
public final class DurationFormatter {

    private static final long[] UNIT_MS = {86_400_000L, 3_600_000L, 60_000L, 1000L};
    private static final String[] UNITS = {"d", "h", "m", "s"};

    private DurationFormatter() {
    }

    /**
     * The days value: null or empty gives {@code defaultDays}, and more than {@link Period#MAX_DAYS}
     * gives MAX_DAYS.
     *
     * @throws BadParameterException when it is not a whole number of 1 or more
     */
    public static int parseDays(String days, int defaultDays) {
        return parseCount("days", days, defaultDays, Period.MAX_DAYS);
    }

    /**
     * A count parameter: null or empty gives {@code defaultValue}, and more than {@code max} gives
     * max.
     *
     * @throws BadParameterException naming {@code parameter} when it is not a whole number of 1 or more
     */
    public static int parseCount(String parameter, String value, int defaultValue, int max) {
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        BigInteger count;
        try {
            // BigInteger, so a whole number too long for a long is still read as the cap.
            count = new BigInteger(value);
        } catch (NumberFormatException notANumber) {
            throw new BadParameterException(parameter, parameter + " is not a whole number: " + BadParameterException.shown(value) + ".");
        }
        if (count.signum() < 1) {
            throw new BadParameterException(parameter, parameter + " is " + count + ". Give 1 or more.");
        }
        return count.min(BigInteger.valueOf(max)).intValue();
    }

    /** The two largest units of a span, such as "3d 4h", or "450ms" under a second. */
    public static String format(long ms) {
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < UNIT_MS.length && shown < 2; i++) {
            long count = ms / UNIT_MS[i];
            ms %= UNIT_MS[i];
            if (count > 0) {
                text.append(shown > 0 ? " " : "").append(count).append(UNITS[i]);
                shown++;
            } else if (shown > 0) {
                // "2h" stays "2h" rather than "2h 0m".
                break;
            }
        }
        return shown > 0 ? text.toString() : ms + "ms";
    }
}

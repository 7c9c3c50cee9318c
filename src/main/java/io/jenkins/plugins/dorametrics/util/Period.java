/*
 * Turns request parameters into a millisecond window together with its zone and its first and last
 * calendar days. The factory resolves the zone first. It then takes either a from/to date range,
 * when either date is given, or a days count parsed by DurationFormatter. The private constructor
 * derives the boundary dates from the millisecond ends in that zone. Every refusal is a
 * BadParameterException naming the parameter at fault.
 */
package io.jenkins.plugins.dorametrics.util;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * What part of the project's history to compute over, resolved against one clock read passed in
 * by the caller, either as a date range or as a number of days back from that clock read.
 */
public final class Period {
    /**
     * A days window is measured in fixed 24-hour spans, not in calendar days of the zone.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * A range covers at most this many calendar days, counting both ends, and a days window at
     * most this many days.
     */
    static final int MAX_DAYS = 3650;
    private static final String DATES = " from and to must both be dates, as YYYY-MM-DD.";

    /** A date range runs from the start of its first day to the last millisecond of its last day; a days window ends at the clock read. */
    public final long fromMs;
    public final long toMs;
    /**
     * For a range, the calendar days counted inclusively; for a days window, the parsed days
     * value.
     */
    public final int days;
    /** The zone the dates were read in. */
    public final ZoneId zone;
    public final LocalDate firstDay;
    public final LocalDate lastDay;

    private Period(long fromMs, long toMs, int days, ZoneId zone) {
        this.fromMs = fromMs;
        this.toMs = toMs;
        this.days = days;
        this.zone = zone;
        // For a range these come back as the clipped from and to dates, since both ends lie inside
        // those days in the same zone.
        firstDay = Instant.ofEpochMilli(fromMs).atZone(zone).toLocalDate();
        lastDay = Instant.ofEpochMilli(toMs).atZone(zone).toLocalDate();
    }

    /**
     * @param daysParam the days query parameter, or null when it was not posted
     * @param fromParam the from date query parameter, as a date, or null/empty when not posted
     * @param toParam the to date query parameter, as a date, or null/empty when not posted
     * @param tzParam the tz query parameter, as a time zone id or an offset, or null/empty for the
     *     JVM default
     * @param defaultDays the window used when neither a range nor a days value was given
     * @param nowMs the clock read for this request.
     * @throws BadParameterException if the zone is unknown, or the range is half given,
     *     unparseable, out of range, starts after today, or inverted
     */
    public static Period of(String daysParam, String fromParam, String toParam, String tzParam, int defaultDays, long nowMs) {
        ZoneId zone = zone(tzParam);
        // Either date alone selects the range path, so a half-given range fails in date() instead
        // of falling back to days, and daysParam is ignored.
        boolean range = !isEmpty(fromParam) || !isEmpty(toParam);
        if (range) {
            LocalDate from = date("from", fromParam);
            LocalDate to = date("to", toParam);
            if (to.isBefore(from)) {
                throw new BadParameterException("from", "from, " + from + ", is after to, " + to + ". Give the earlier date as from.");
            }
            // Today is taken in the requested zone, so the same clock read can give different days
            // for different tz values.
            LocalDate today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
            // An end after today is read as today; a start after today is refused.
            if (to.isAfter(today)) {
                to = today;
            }
            if (from.isAfter(today)) {
                throw new BadParameterException("from", "from, " + from + ", is after today, " + today + " in " + zone.getId()
                        + ". A range has to start by today.");
            }
            // The check runs after the end is clipped to today; for example, 3650 days between the
            // dates (3651 days in all) moves from forward to to minus 3649, leaving 3650 days.
            if (ChronoUnit.DAYS.between(from, to) >= MAX_DAYS) {
                // Ranges are capped at MAX_DAYS days, keeping the end and moving the start forward.
                from = to.minusDays(MAX_DAYS - 1);
            }
            long start = from.atStartOfDay(zone).toInstant().toEpochMilli();
            // Start of the next day minus one millisecond, so a day of 23 or 25 hours is still
            // covered exactly; for 2024-03-05 in UTC, end is 23:59:59.999 that day.
            long end = to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
            // Inclusive count: from equal to to gives 1.
            return new Period(start, end, (int) ChronoUnit.DAYS.between(from, to) + 1, zone);
        }
        int days = DurationFormatter.parseDays(daysParam, defaultDays);
        // DAY_MS is long, so days times DAY_MS is computed in long arithmetic.
        return new Period(nowMs - days * DAY_MS, nowMs, days, zone);
    }

    /** A bad tz is repeated back in the message. A zone id given in the wrong case is answered with the id in its right case. */
    private static ZoneId zone(String tz) {
        if (isEmpty(tz)) {
            return ZoneId.systemDefault();
        }
        // An unencoded plus in a URL query arrives as a space, so a space followed by a digit is read as a leading plus.
        String id = tz.length() > 1 && tz.charAt(0) == ' ' && tz.charAt(1) >= '0' && tz.charAt(1) <= '9' ? "+" + tz.substring(1) : tz;
        try {
            return ZoneId.of(id);
        }
        catch (DateTimeException notAZone) {
            // A linear scan over every available zone id, run only after parsing has already
            // failed.
            String known = knownIgnoringCase(id);
            if (known != null) {
                throw new BadParameterException("tz", "tz " + BadParameterException.shown(tz)
                        + " is not a time zone. Zone ids are case sensitive, use " + known + ".");
            }
            throw new BadParameterException("tz", "tz " + BadParameterException.shown(tz)
                    + " is not a time zone. Use a region such as Europe/Paris, an offset such as +05:30, which is %2B05:30 in a URL, or UTC, not an abbreviation.");
        }
    }

    private static String knownIgnoringCase(String tz) {
        for (String id : ZoneId.getAvailableZoneIds()) {
            if (id.equalsIgnoreCase(tz)) {
                return id;
            }
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static LocalDate date(String name, String value) {
        if (isEmpty(value)) {
            throw new BadParameterException(name, name + " is missing." + DATES);
        }
        LocalDate date;
        try {
            // ISO parsing accepts year 0000 and signed years such as +10000-01-01, which the year
            // check below then refuses.
            date = LocalDate.parse(value);
        }
        catch (DateTimeParseException notADate) {
            throw new BadParameterException(name, name + " is not a date: " + BadParameterException.shown(value) + "." + DATES);
        }
        // Only years 1 to 9999 are accepted.
        if (date.getYear() < 1 || date.getYear() > 9999) {
            throw new BadParameterException(name, name + " is out of range: " + BadParameterException.shown(value)
                    + ". The year goes from 1 to 9999." + DATES);
        }
        return date;
    }
}

/*
 * The rules by which Period reads the period parameters of the answers.
 */
package io.jenkins.plugins.dorametrics.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * Calls Period.of with a fixed now at midday UTC and 30 default days, checking which parameter
 * each refusal names, what its message says, and how from, to and days are clipped to today and to
 * the 3650-day cap.
 */
class PeriodTest {

    private static final long NOW = Instant.parse("2024-03-10T12:00:00Z").toEpochMilli();

    private static BadParameterException refused(String days, String from, String to, String tz) {
        return assertThrows(BadParameterException.class, () -> Period.of(days, from, to, tz, 30, NOW));
    }

    @Test
    void refusesBadZonesAndRanges() {
        assertTrue(refused(null, null, null, "europe/paris").getMessage().contains("use Europe/Paris."));
        assertTrue(refused(null, null, null, "PST").getMessage().contains("not an abbreviation"));
        // A from without a to is refused, naming to.
        assertEquals("to", refused(null, "2024-03-01", null, "UTC").getParameter());
        assertTrue(refused(null, "2024-03-05", "2024-03-01", "UTC").getMessage().contains("is after to"));
        assertTrue(refused(null, "2024-03-11", "2024-03-12", "UTC").getMessage().contains("is after today, 2024-03-10"));
    }

    @Test
    void clipsRangesToTodayAndTheCap() {
        Period past = Period.of("5", "2024-03-01", "2024-03-20", "UTC", 30, NOW);
        assertEquals(LocalDate.parse("2024-03-10"), past.lastDay);
        // to is cut back to today and the count is inclusive, from the first of the month to
        // today, the tenth: 10 days, with the days value 5 unused.
        assertEquals(10, past.days);
        Period longest = Period.of(null, "2000-01-01", "2024-03-10", "UTC", 30, NOW);
        assertEquals(3650, longest.days);
        // 3650 inclusive days ending today start at today minus 3649.
        assertEquals(LocalDate.parse("2024-03-10").minusDays(3649), longest.firstDay);
    }

    @Test
    void readsDays() {
        assertEquals("days", refused("abc", null, null, "UTC").getParameter());
        assertEquals("days", refused("0", null, null, "UTC").getParameter());
        Period capped = Period.of("5000", null, null, "UTC", 30, NOW);
        assertEquals(3650, capped.days);
        // A days-only period is capped too, and fromMs is now minus exactly 3650 days rather than
        // a midnight.
        assertEquals(NOW - 3650L * 24 * 60 * 60 * 1000, capped.fromMs);
        // Empty from and to count as absent, so the default 30 days applies.
        assertEquals(30, Period.of(null, "", "", "UTC", 30, NOW).days);
    }
}

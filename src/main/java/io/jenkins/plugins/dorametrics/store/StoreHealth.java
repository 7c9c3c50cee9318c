/*
 * Holds the live health of the metrics database in lock-free atomic references. It keeps one
 * current outage each for reads and writes, plus a running count of builds that could not be
 * recorded. The store reports each call through failed() or succeeded(). Each transition returns a
 * value only once, so the caller can log an outage opening and a recovery once each. Readers such
 * as the admin monitor take immutable snapshots. An import reconciles the unrecorded count against
 * the run that was open when it started.
 */
package io.jenkins.plugins.dorametrics.store;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.sqlite.SQLiteErrorCode;
import org.sqlite.SQLiteException;

/**
 * Tracks the known state of the metrics database so that it can be surfaced
 * on the Manage Jenkins page instead of living only in the controller log.
 *
 * <p>Reads and writes are tracked as two independent sides, because they can
 * fail independently.
 *
 * <p>Anything rooted in an {@link InterruptedException} or a SQLite
 * constraint violation is never counted as an outage.
 */
public final class StoreHealth {

    public enum Side {
        READ,
        WRITE
    }

    /** A failing side: since when, how often, and the most recent error. */
    public static final class Outage {
        /**
         * Outage values are never mutated. Each failure replaces the whole object, so a reader
         * always sees a consistent since, count and message.
         */
        public final long since;
        public final int failures;
        public final String message;
        public final String code;

        Outage(long since, int failures, String message, String code) {
            this.since = since;
            this.failures = failures;
            this.message = message;
            this.code = code;
        }
    }

    /** Builds whose records could not be written: how many and since when. */
    public static final class NotRecorded {
        public final int builds;
        public final long since;

        /**
         * Identifies this run of unrecorded builds, so an import only
         * reconciles against the run that was open when it started.
         */
        private final long series;

        NotRecorded(int builds, long since, long series) {
            this.builds = builds;
            this.since = since;
            this.series = series;
        }
    }

    /**
     * Shared by every StoreHealth in the JVM, so each new unrecorded run gets a series ID distinct
     * from all earlier ones.
     */
    private static final AtomicLong SERIES = new AtomicLong();

    private final AtomicReference<Outage> reads = new AtomicReference<>();
    private final AtomicReference<Outage> writes = new AtomicReference<>();
    private final AtomicReference<NotRecorded> notRecorded = new AtomicReference<>();

    /**
     * Records a failing call. Returns whether this opened the outage, so the
     * caller logs a loud transition only once rather than per failure.
     */
    boolean failed(Side side, SQLException e) {
        if (!isOutage(e)) {
            return false;
        }
        long now = System.currentTimeMillis();
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        String code = code(e);
        Outage before = ref(side)
                .getAndUpdate(o -> o == null ? new Outage(now, 1, message, code) : new Outage(o.since, o.failures + 1, message, code));
        // Only the call that found no outage gets true. Concurrent failures therefore cannot each
        // report the opening.
        return before == null;
    }

    /**
     * Records a successful call. Returns the cleared outage (so the caller
     * logs recovery once), or {@code null} when the side was already healthy.
     */
    Outage succeeded(Side side) {
        AtomicReference<Outage> ref = ref(side);
        // The plain get skips a write on the common healthy path. getAndSet then hands the cleared
        // outage to exactly one caller.
        return ref.get() == null ? null : ref.getAndSet(null);
    }

    void buildNotRecorded() {
        long now = System.currentTimeMillis();
        notRecorded.updateAndGet(
                n -> n == null ? new NotRecorded(1, now, SERIES.incrementAndGet()) : new NotRecorded(n.builds + 1, n.since, n.series));
    }

    public Outage readOutage() {
        return reads.get();
    }

    public Outage writeOutage() {
        return writes.get();
    }

    public boolean isFailing() {
        return reads.get() != null || writes.get() != null;
    }

    public NotRecorded notRecorded() {
        return notRecorded.get();
    }

    public int buildsNotRecorded() {
        NotRecorded n = notRecorded.get();
        return n != null ? n.builds : 0;
    }

    /**
     * Subtracts the builds that were unrecorded when the import started, if
     * the same run is still open; what is left counts from {@code startedAt}.
     */
    public void importCompleted(NotRecorded before, long startedAt) {
        if (before == null) {
            return;
        }
        notRecorded.updateAndGet(n -> {
            // The count is left unchanged if it was cleared meanwhile, or if a new run has opened
            // since the import began, because the series IDs differ.
            if (n == null || n.series != before.series) {
                return n;
            }
            int left = n.builds - before.builds;
            // For example, 3 builds unrecorded at the start and 5 now leave 2, counted from
            // startedAt. If nothing remains, the run is closed.
            return left > 0 ? new NotRecorded(left, startedAt, n.series) : null;
        });
    }

    /**
     * Dismisses the not-recorded count, unless writes are still failing.
     *
     * @return whether the count was dismissed
     */
    public boolean clearNotRecorded() {
        // A write outage keeps the count, because more builds may still be going unrecorded.
        if (writes.get() != null) {
            return false;
        }
        notRecorded.set(null);
        return true;
    }

    /**
     * Any failure is an outage except one with an interrupt in its cause
     * chain or a SQLite constraint violation (by primary result code).
     */
    static boolean isOutage(SQLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof InterruptedException) {
                return false;
            }
        }
        SQLiteException sqlite = sqliteException(e);
        // Masking with 0xFF keeps the low byte of a SQLite extended result code, which holds the
        // primary code. Every constraint variant therefore matches SQLITE_CONSTRAINT. A failure
        // with no SQLite exception in its chain counts as an outage.
        return sqlite == null || (sqlite.getResultCode().code & 0xFF) != SQLiteErrorCode.SQLITE_CONSTRAINT.code;
    }

    private static String code(SQLException e) {
        SQLiteException sqlite = sqliteException(e);
        // The enum name of the SQLite result code, or null when no SQLite exception is in the
        // cause chain.
        return sqlite != null ? sqlite.getResultCode().name() : null;
    }

    private static SQLiteException sqliteException(SQLException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLiteException sqlite) {
                return sqlite;
            }
        }
        return null;
    }

    private AtomicReference<Outage> ref(Side side) {
        return side == Side.READ ? reads : writes;
    }
}

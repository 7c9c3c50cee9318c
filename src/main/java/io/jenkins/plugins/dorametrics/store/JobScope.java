/*
 * Builds an optional SQL WHERE fragment that restricts a query to some jobs, or keeps all jobs but
 * some. It pairs the fragment with the parameter values it needs. Callers append condition() to
 * their WHERE clause and then call bind() at the matching parameter index. Both methods walk the
 * same list, so the placeholders and the values line up one for one.
 */
package io.jenkins.plugins.dorametrics.store;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The jobs a query covers, as a SQL fragment with its bound names.
 * {@link #excluding} keeps everything but a set of jobs; {@link #only} keeps
 * just a set of jobs.
 *
 * <p>The names are copied when the scope is built.
 */
public final class JobScope {

    private final List<String> names;
    private final boolean only;

    private JobScope(List<String> names, boolean only) {
        this.names = names;
        this.only = only;
    }

    /** Every job except these. A null, empty or all-blank set is no filter. */
    public static JobScope excluding(Set<String> excludedJobs) {
        return new JobScope(usable(excludedJobs), false);
    }

    /** Only these jobs. A null, empty or all-blank set matches nothing. */
    public static JobScope only(Set<String> jobs) {
        return new JobScope(usable(jobs), true);
    }

    /**
     * Opens with " AND " so it can be appended to a WHERE clause. In the
     * {@link #only} form the unary plus keeps SQLite from using an index on
     * the column.
     *
     * @param column the job column, qualified where the query joins
     */
    String condition(String column) {
        if (only) {
            // With no names, the only form emits " AND 0", which is false in SQLite, so the query
            // returns no rows. The excluding form with no names emits nothing at all.
            return names.isEmpty() ? " AND 0" : " AND +" + column + " IN (" + placeholders(names.size()) + ")";
        }
        // The column text is concatenated into the SQL as given. It must be a column expression
        // the calling code writes, not a value; only the names are bound as parameters.
        return names.isEmpty() ? "" : " AND " + column + " NOT IN (" + placeholders(names.size()) + ")";
    }

    /** Binds the names the fragment introduced, from the given parameter index. */
    int bind(PreparedStatement ps, int index) throws SQLException {
        // The calls must follow placeholder order. The return value is the next free index, so
        // scopes can be chained. For example, two names bound from index 3 fill 3 and 4 and return
        // 5.
        for (String name : names) {
            ps.setString(index++, name);
        }
        return index;
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Drops null and empty names. Names made only of whitespace are kept. The list follows the
     * set's iteration order and cannot be modified afterward.
     */
    private static List<String> usable(Set<String> names) {
        if (names == null || names.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> usable = new ArrayList<>(names.size());
        for (String name : names) {
            if (name != null && !name.isEmpty()) {
                usable.add(name);
            }
        }
        return Collections.unmodifiableList(usable);
    }
}

/*
 * The metrics database: one SQLite file under JENKINS_HOME with every recorded pipeline build, its
 * stages, and when jobs were deleted. Each call opens its own connection and creates the tables
 * that are missing, so the store works again as soon as its file is usable again, without a
 * restart. Every call reports to the one StoreHealth: a failed read throws
 * StoreUnavailableException, and a failed build write is counted as a build not recorded.
 */
package io.jenkins.plugins.dorametrics.store;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.sqlite.SQLiteConfig;

/** The recorded builds and stages, read by time window and job scope. */
public final class MetricsStore {

    private static final Logger LOGGER = Logger.getLogger(MetricsStore.class.getName());

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS builds (job TEXT NOT NULL, number INTEGER NOT NULL, result TEXT NOT NULL,"
                + " queued INTEGER NOT NULL, started INTEGER NOT NULL, ended INTEGER NOT NULL, PRIMARY KEY (job, number))",
        "CREATE INDEX IF NOT EXISTS builds_ended ON builds (ended)",
        "CREATE TABLE IF NOT EXISTS stages (job TEXT NOT NULL, number INTEGER NOT NULL, name TEXT NOT NULL,"
                + " result TEXT NOT NULL, duration INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS deleted_jobs (job TEXT PRIMARY KEY, deleted_at INTEGER NOT NULL)"
    };

    private static MetricsStore instance;

    private final File file;
    private final StoreHealth health = new StoreHealth();

    /** One recorded build: its job's full name, number, result and times in milliseconds. */
    public record Build(String job, int number, String result, long queued, long started, long ended) {
    }

    /** One stage run: its name, status and duration in milliseconds. */
    public record Stage(String name, String result, long duration) {
    }

    private MetricsStore(File file) {
        this.file = file;
    }

    /** The store of the running Jenkins, made on first use; null when Jenkins is not running. */
    public static synchronized MetricsStore getInstance() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if (jenkins == null) {
            return null;
        }
        File file = new File(jenkins.getRootDir(), "dora-metrics/metrics.db");
        // A Jenkins on another home, as a new one in the same JVM, gets its own store.
        if (instance == null || !instance.file.equals(file)) {
            instance = new MetricsStore(file);
        }
        return instance;
    }

    /** The store if one was made, without making one. */
    public static synchronized MetricsStore existingInstance() {
        return instance;
    }

    public File getDatabaseFile() {
        return file;
    }

    public StoreHealth health() {
        return health;
    }

    /** Records a build with its stages; a build recorded before is skipped. */
    public void record(Build build, List<Stage> stages) {
        write(true, c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO builds (job, number, result, queued, started, ended)"
                    + " VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, build.job());
                ps.setInt(2, build.number());
                ps.setString(3, build.result());
                ps.setLong(4, build.queued());
                ps.setLong(5, build.started());
                ps.setLong(6, build.ended());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO stages (job, number, name, result, duration) VALUES (?, ?, ?, ?, ?)")) {
                for (Stage stage : stages) {
                    ps.setString(1, build.job());
                    ps.setInt(2, build.number());
                    ps.setString(3, stage.name());
                    ps.setString(4, stage.result());
                    ps.setLong(5, stage.duration());
                    ps.executeUpdate();
                }
            }
        });
    }

    /** Records when a job was deleted. */
    public void recordDeletion(String job, long deletedAt) {
        write(false, c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT OR REPLACE INTO deleted_jobs (job, deleted_at) VALUES (?, ?)")) {
                ps.setString(1, job);
                ps.setLong(2, deletedAt);
                ps.executeUpdate();
            }
        });
    }

    /** The builds that ended from {@code fromMs} to {@code toMs}, both included, of the jobs in scope, by job and number. */
    public List<Build> builds(long fromMs, long toMs, JobScope scope) {
        return read("SELECT job, number, result, queued, started, ended FROM builds WHERE ended BETWEEN ? AND ?"
                + scope.condition("job") + " ORDER BY job, number", ps -> {
                    ps.setLong(1, fromMs);
                    ps.setLong(2, toMs);
                    scope.bind(ps, 3);
                }, rs -> new Build(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getLong(4), rs.getLong(5), rs.getLong(6)));
    }

    /** The stage runs of the builds that ended from {@code fromMs} to {@code toMs}, of the jobs in scope. */
    public List<Stage> stages(long fromMs, long toMs, JobScope scope) {
        return read("SELECT s.name, s.result, s.duration FROM stages s JOIN builds b ON b.job = s.job AND b.number = s.number"
                + " WHERE b.ended BETWEEN ? AND ?" + scope.condition("b.job"), ps -> {
                    ps.setLong(1, fromMs);
                    ps.setLong(2, toMs);
                    scope.bind(ps, 3);
                }, rs -> new Stage(rs.getString(1), rs.getString(2), rs.getLong(3)));
    }

    /** When each deleted job was seen deleted, by full name. */
    public Map<String, Long> deletedJobs() {
        Map<String, Long> deleted = new HashMap<>();
        for (Map.Entry<String, Long> e : read("SELECT job, deleted_at FROM deleted_jobs", ps -> { },
                rs -> Map.entry(rs.getString(1), rs.getLong(2)))) {
            deleted.put(e.getKey(), e.getValue());
        }
        return deleted;
    }

    /** The full names of every job with recorded builds. */
    public Set<String> getAllJobNames() {
        return new LinkedHashSet<>(read("SELECT DISTINCT job FROM builds", ps -> { }, rs -> rs.getString(1)));
    }

    /** Work on an open connection. */
    private interface Work {
        void run(Connection c) throws SQLException;
    }

    /** Binds a query's parameters. */
    private interface Binder {
        void bind(PreparedStatement ps) throws SQLException;
    }

    /** Reads one row. */
    private interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private <T> List<T> read(String sql, Binder binder, Row<T> row) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            binder.bind(ps);
            List<T> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(row.read(rs));
                }
            }
            succeeded(StoreHealth.Side.READ);
            return rows;
        } catch (SQLException e) {
            failed(StoreHealth.Side.READ, e);
            throw new StoreUnavailableException(e);
        }
    }

    /** Runs {@code work} in one transaction; {@code build} says a failure leaves a build unrecorded. */
    private void write(boolean build, Work work) {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            work.run(c);
            c.commit();
            succeeded(StoreHealth.Side.WRITE);
        } catch (SQLException e) {
            failed(StoreHealth.Side.WRITE, e);
            // A constraint violation is a build recorded before, not a lost one.
            if (build && StoreHealth.isOutage(e)) {
                health.buildNotRecorded();
            }
        }
    }

    private Connection connect() throws SQLException {
        // The folder is made each time, so a removed one comes back.
        file.getParentFile().mkdirs();
        Connection c = new SQLiteConfig().createConnection("jdbc:sqlite:" + file.getPath());
        try (Statement s = c.createStatement()) {
            for (String sql : SCHEMA) {
                s.execute(sql);
            }
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }

    private void failed(StoreHealth.Side side, SQLException e) {
        if (health.failed(side, e)) {
            LOGGER.log(Level.WARNING, "Cannot " + side.name().toLowerCase() + " the DORA metrics database " + file, e);
        }
    }

    private void succeeded(StoreHealth.Side side) {
        StoreHealth.Outage outage = health.succeeded(side);
        if (outage != null) {
            LOGGER.info("The DORA metrics database " + file + " works again for " + side.name().toLowerCase()
                    + " after " + outage.failures + " failures");
        }
    }
}

/*
 * Builds the JSON answers of the DORA tools from the metrics store: the overview of the four DORA
 * metrics, the pipeline and stage rankings, and the daily trends. Every answer covers only the
 * jobs the current user can read, and holds the period it was computed over. Only finished builds
 * (success, unstable, failure) are in the store, so every build read here counts as a deployment.
 */
package io.jenkins.plugins.dorametrics.ui;

import io.jenkins.plugins.dorametrics.DoraGlobalConfiguration;
import io.jenkins.plugins.dorametrics.JobVisibility;
import io.jenkins.plugins.dorametrics.collectors.BuildHistoryImporter;
import io.jenkins.plugins.dorametrics.store.JobScope;
import io.jenkins.plugins.dorametrics.store.MetricsStore;
import io.jenkins.plugins.dorametrics.store.MetricsStore.Build;
import io.jenkins.plugins.dorametrics.store.MetricsStore.Stage;
import io.jenkins.plugins.dorametrics.util.DurationFormatter;
import io.jenkins.plugins.dorametrics.util.Period;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/** Static builders of the DORA answers. */
public final class DoraApiAction {

    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final long DAY_MS = 24L * HOUR_MS;

    /** The most rows a ranking has, unless Top N is higher. */
    private static final int MAX_LIMIT = 100;

    private DoraApiAction() {
    }

    /** The period of a request, against the clock now. */
    public static Period parsePeriod(String days, String from, String to, String tz, int defaultDays) {
        return Period.of(days, from, to, tz, defaultDays, System.currentTimeMillis());
    }

    /** Rows per ranking: 10 by default, capped at 100 or at Top N when that is higher. */
    public static int rankingLimit(String limit) {
        DoraGlobalConfiguration config = DoraGlobalConfiguration.get();
        int cap = Math.max(MAX_LIMIT, config != null ? config.getTopN() : 0);
        return DurationFormatter.parseCount("limit", limit, 10, cap);
    }

    /** The four DORA metrics over the readable jobs. */
    public static JSONObject overviewJson(Period period) {
        MetricsStore store = MetricsStore.getInstance();
        List<Build> builds = store.builds(period.fromMs, period.toMs, readable(store));
        // The frequency leaves out the part of the window older than Data Retention.
        long retained = BuildHistoryImporter.retainedSince(System.currentTimeMillis());
        long clip = Math.max(period.fromMs, retained);
        double days = clip > period.fromMs ? (period.toMs - clip) / (double) DAY_MS : period.days;
        long deployments = builds.stream().filter(b -> b.ended() >= clip).count();
        JSONObject json = header(period);
        json.put("deployment_frequency", deployments == 0 || days <= 0 ? notMeasured() : frequency(deployments / days));
        Long lead = leadTime(builds);
        json.put("lead_time", lead == null ? notMeasured()
                : metric(DurationFormatter.format(lead), band(lead < DAY_MS, lead < 7 * DAY_MS, lead < 30 * DAY_MS), lead));
        Long mttr = mean(restores(builds, period).values().stream().flatMap(List::stream).toList());
        json.put("mttr", mttr == null ? notMeasured()
                : metric(DurationFormatter.format(mttr), band(mttr < HOUR_MS, mttr < DAY_MS, mttr < 7 * DAY_MS), mttr));
        Double rate = failureRate(builds);
        json.put("change_failure_rate", rate == null ? notMeasured()
                : metric(String.format(Locale.ROOT, "%.1f%%", rate), band(rate <= 15, rate <= 30, rate <= 45), rate));
        return json;
    }

    /** The slowest, most failing, flakiest and most improved readable jobs. */
    public static JSONObject pipelinesJson(Period period, int limit) {
        MetricsStore store = MetricsStore.getInstance();
        JobScope scope = readable(store);
        Map<String, List<Build>> jobs = group(store.builds(period.fromMs, period.toMs, scope), Build::job);
        // The window of the same length just before this one.
        long length = period.toMs - period.fromMs + 1;
        Map<String, List<Build>> before = group(store.builds(period.fromMs - length, period.fromMs - 1, scope), Build::job);
        Map<String, Long> deleted = store.deletedJobs();
        List<Ranked> slowest = new ArrayList<>();
        List<Ranked> failing = new ArrayList<>();
        List<Ranked> flaky = new ArrayList<>();
        List<Ranked> improved = new ArrayList<>();
        for (Map.Entry<String, List<Build>> entry : jobs.entrySet()) {
            String job = entry.getKey();
            List<Build> builds = entry.getValue();
            long average = averageDuration(builds);
            slowest.add(new Ranked(job, average, jobRow(job, deleted).element("avg_duration_ms", average).element("builds", builds.size())));
            long failures = builds.stream().filter(b -> b.result().equals("FAILURE")).count();
            if (failures > 0) {
                double rate = failures * 100.0 / builds.size();
                failing.add(new Ranked(job, rate, jobRow(job, deleted).element("failure_rate", rate).element("failures", failures)
                        .element("builds", builds.size())));
            }
            int flips = 0;
            for (int i = 1; i < builds.size(); i++) {
                flips += builds.get(i).result().equals(builds.get(i - 1).result()) ? 0 : 1;
            }
            if (builds.size() >= 3 && flips > 0) {
                double rate = flips * 100.0 / (builds.size() - 1);
                flaky.add(new Ranked(job, rate, jobRow(job, deleted).element("flip_rate", rate).element("flips", flips)
                        .element("builds", builds.size())));
            }
            List<Build> earlier = before.get(job);
            if (earlier != null) {
                long previous = averageDuration(earlier);
                double change = previous == 0 ? 0 : (average - previous) * 100.0 / previous;
                if (change < 0) {
                    // The largest drop ranks first.
                    improved.add(new Ranked(job, -change, jobRow(job, deleted).element("avg_duration_ms", average)
                            .element("previous_avg_duration_ms", previous).element("change_percent", change)));
                }
            }
        }
        JSONObject json = header(period).element("limit", limit);
        json.put("slowest", ranking(slowest, limit));
        json.put("most_failing", ranking(failing, limit));
        json.put("flakiest", ranking(flaky, limit));
        json.put("most_improved", ranking(improved, limit));
        return json;
    }

    /** The slowest and most failing stages of the readable jobs, grouped by stage name. */
    public static JSONObject stagesJson(Period period, int limit) {
        MetricsStore store = MetricsStore.getInstance();
        Map<String, List<Stage>> stages = group(store.stages(period.fromMs, period.toMs, readable(store)), Stage::name);
        List<Ranked> slowest = new ArrayList<>();
        List<Ranked> failing = new ArrayList<>();
        for (Map.Entry<String, List<Stage>> entry : stages.entrySet()) {
            String name = entry.getKey();
            List<Stage> runs = entry.getValue();
            long average = mean(runs.stream().map(Stage::duration).toList());
            slowest.add(new Ranked(name, average, new JSONObject().element("stage", name).element("avg_duration_ms", average)
                    .element("runs", runs.size())));
            long failures = runs.stream().filter(s -> s.result().equals("FAILED")).count();
            if (failures > 0) {
                double rate = failures * 100.0 / runs.size();
                failing.add(new Ranked(name, rate, new JSONObject().element("stage", name).element("failure_rate", rate)
                        .element("failures", failures).element("runs", runs.size())));
            }
        }
        JSONObject json = header(period).element("limit", limit);
        json.put("slowest", ranking(slowest, limit));
        json.put("most_failing", ranking(failing, limit));
        return json;
    }

    /** One point a day over the readable jobs or the one job given; null when that job is not readable. */
    public static JSONObject trendsJson(Period period, String job) {
        boolean one = job != null && !job.isEmpty();
        if (one && !JobVisibility.canRead(job)) {
            return null;
        }
        MetricsStore store = MetricsStore.getInstance();
        List<Build> builds = store.builds(period.fromMs, period.toMs, one ? JobScope.only(Set.of(job)) : readable(store));
        Map<LocalDate, List<Build>> days = group(builds, b -> day(b.ended(), period));
        Map<LocalDate, List<Long>> restores = restores(builds, period);
        JSONArray points = new JSONArray();
        for (LocalDate date = period.firstDay; !date.isAfter(period.lastDay); date = date.plusDays(1)) {
            List<Build> day = days.getOrDefault(date, List.of());
            JSONObject point = new JSONObject().element("date", date.toString()).element("builds", day.size())
                    .element("successes", day.stream().filter(b -> b.result().equals("SUCCESS")).count())
                    .element("failures", day.stream().filter(b -> b.result().equals("FAILURE")).count());
            point.put("avg_duration_ms", orNull(averageDuration(day)));
            point.put("deployment_frequency", day.isEmpty() ? JSONNull.getInstance() : day.size());
            point.put("lead_time_ms", orNull(leadTime(day)));
            point.put("mttr_ms", orNull(mean(restores.getOrDefault(date, List.of()))));
            point.put("change_failure_rate", orNull(failureRate(day)));
            points.add(point);
        }
        JSONObject json = header(period);
        json.put("job", one ? job : JSONNull.getInstance());
        json.put("points", points);
        return json;
    }

    /** A ranking row: its name, how bad it is (higher ranks first) and its JSON. */
    private record Ranked(String name, double worst, JSONObject row) {
    }

    /** Worst first, ties by name, cut to the limit. */
    private static JSONArray ranking(List<Ranked> rows, int limit) {
        JSONArray ranking = new JSONArray();
        rows.stream().sorted(Comparator.comparingDouble(Ranked::worst).reversed().thenComparing(Ranked::name))
                .limit(limit).forEach(r -> ranking.add(r.row()));
        return ranking;
    }

    /** A job row, marked deleted when Jenkins no longer has the job. */
    private static JSONObject jobRow(String job, Map<String, Long> deleted) {
        JSONObject row = new JSONObject().element("job", job);
        if (Jenkins.get().getItemByFullName(job) == null) {
            row.put("deleted", true);
            row.put("deleted_at", orNull(deleted.get(job)));
        }
        return row;
    }

    private static JSONObject header(Period period) {
        return new JSONObject().element("from", period.firstDay.toString()).element("to", period.lastDay.toString())
                .element("period_days", period.days).element("time_zone", period.zone.getId());
    }

    /** Every recorded job but those the current user cannot read. */
    private static JobScope readable(MetricsStore store) {
        return JobScope.excluding(JobVisibility.unreadable(store.getAllJobNames()));
    }

    private static JSONObject frequency(double perDay) {
        return metric(String.format(Locale.ROOT, "%.2f per day", perDay), band(perDay >= 1, perDay >= 1 / 7.0, perDay >= 1 / 30.0), perDay);
    }

    private static String band(boolean elite, boolean high, boolean medium) {
        return elite ? "Elite" : high ? "High" : medium ? "Medium" : "Low";
    }

    private static JSONObject metric(String value, String band, Object raw) {
        return new JSONObject().element("value", value).element("band", band).element("raw_value", raw);
    }

    private static JSONObject notMeasured() {
        return metric("N/A", "N/A", JSONNull.getInstance());
    }

    /** Mean of end minus scheduled time over the successful and unstable builds; null without any. */
    private static Long leadTime(List<Build> builds) {
        return mean(builds.stream().filter(b -> !b.result().equals("FAILURE")).map(b -> b.ended() - b.queued()).toList());
    }

    /** Failures over deployments in percent; null without builds. */
    private static Double failureRate(List<Build> builds) {
        return builds.isEmpty() ? null : builds.stream().filter(b -> b.result().equals("FAILURE")).count() * 100.0 / builds.size();
    }

    /**
     * The restore times, by the day of the restoring build: per job in build order, from the end of
     * the first failure of a failing streak to the end of the next successful or unstable build.
     * Needs the builds by job and number, as the store gives them.
     */
    private static Map<LocalDate, List<Long>> restores(List<Build> builds, Period period) {
        Map<LocalDate, List<Long>> restores = new TreeMap<>();
        Long failingSince = null;
        for (int i = 0; i < builds.size(); i++) {
            Build b = builds.get(i);
            if (i > 0 && !builds.get(i - 1).job().equals(b.job())) {
                failingSince = null;
            }
            if (b.result().equals("FAILURE")) {
                failingSince = failingSince == null ? b.ended() : failingSince;
            } else if (failingSince != null) {
                restores.computeIfAbsent(day(b.ended(), period), d -> new ArrayList<>()).add(b.ended() - failingSince);
                failingSince = null;
            }
        }
        return restores;
    }

    /** Mean build duration; null without builds. */
    private static Long averageDuration(List<Build> builds) {
        return mean(builds.stream().map(b -> b.ended() - b.started()).toList());
    }

    private static Long mean(List<Long> values) {
        return values.isEmpty() ? null : Math.round(values.stream().mapToLong(Long::longValue).average().orElse(0));
    }

    private static Object orNull(Object value) {
        return value == null ? JSONNull.getInstance() : value;
    }

    private static LocalDate day(long ms, Period period) {
        return Instant.ofEpochMilli(ms).atZone(period.zone).toLocalDate();
    }

    private static <K, T> Map<K, List<T>> group(List<T> rows, Function<T, K> key) {
        Map<K, List<T>> groups = new TreeMap<>();
        for (T row : rows) {
            groups.computeIfAbsent(key.apply(row), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }
}

/*
 * The four MCP tools, called as the MCP server calls them, on builds recorded through the
 * plugin's RunListener; then the rules their answers rest on.
 */
package io.jenkins.plugins.dorametrics.ui;

import static io.jenkins.plugins.dorametrics.Fixture.DAY;
import static io.jenkins.plugins.dorametrics.Fixture.HOUR;
import static io.jenkins.plugins.dorametrics.Fixture.build;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.workflow.rest.external.StageNodeExt;
import com.cloudbees.workflow.rest.external.StatusExt;

import hudson.model.Result;

import io.jenkins.plugins.dorametrics.DoraGlobalConfiguration;
import io.jenkins.plugins.dorametrics.Fixture;
import io.jenkins.plugins.dorametrics.store.MetricsStore;
import io.jenkins.plugins.dorametrics.store.StoreUnavailableException;
import io.jenkins.plugins.dorametrics.util.BadParameterException;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the four MCP tool methods of DoraMcpTools directly, as the MCP server calls them, on
 * builds recorded through the RunListener in record(), and checks the returned maps value by
 * value. The caller's permissions are switched with actAs, and the configuration's flags for
 * deleted pipelines, retention and ranking size are changed mid-test to show how each shapes the
 * answers. Most expected numbers are worked out from the build times set in record().
 */
class DoraMcpToolsTest {

    /**
     * 250 characters, longer than the 200 kept when a stage name is cut.
     */
    private static final String LONG_NAME = "x".repeat(250);

    @TempDir
    File home;
    Jenkins jenkins;
    DoraMcpTools tools;
    DoraGlobalConfiguration config;
    /**
     * Taken before record() runs, so every build time is relative to it and the deletion of gone
     * happens at or after it.
     */
    long now = System.currentTimeMillis();

    @BeforeEach
    void record() {
        jenkins = Fixture.plugin(new Jenkins(home));
        tools = Fixture.extension(DoraMcpTools.class);
        config = DoraGlobalConfiguration.get();
        WorkflowJob app = new WorkflowJob("app");
        build(app, Result.SUCCESS, now - 30 * HOUR, 2 * HOUR);
        for (Result result : List.of(Result.SUCCESS, Result.FAILURE, Result.ABORTED, Result.SUCCESS)) {
            // getBuilds().size() is 1 after the first build and grows by one each pass, so these
            // four end 11, 9, 7 and 5 hours ago, each an hour long with a ten-minute Build stage.
            build(app, result, now - (13 - 2 * app.getBuilds().size()) * HOUR, HOUR, new StageNodeExt("Build", StatusExt.SUCCESS, 600_000));
        }
        WorkflowJob lib = new WorkflowJob("lib");
        build(lib, Result.SUCCESS, now - 30 * HOUR, 600_000);
        build(lib, Result.SUCCESS, now - 4 * HOUR, 1_800_000, new StageNodeExt("Build", StatusExt.SUCCESS, 1_200_000),
                new StageNodeExt(LONG_NAME, StatusExt.FAILED, 300_000));
        build(new WorkflowJob("secret"), Result.FAILURE, now - 3 * HOUR, 3 * HOUR);
        WorkflowJob gone = new WorkflowJob("gone");
        build(gone, Result.SUCCESS, now - 2 * HOUR, 4 * HOUR);
        gone.delete();
        // Under this caller the answers leave out secret, which appears once the caller is
        // switched to ADMINISTER.
        jenkins.actAs(Jenkins.READ, "secret");
    }

    /**
     * Walks a path of keys through nested maps and lists, reading a key as an index wherever the
     * value reached is a list.
     */
    private static Object at(Map<String, Object> answer, String... path) {
        Object value = answer;
        for (String key : path) {
            value = value instanceof List<?> list ? list.get(Integer.parseInt(key)) : ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /**
     * The values under one key in each row of a ranking list, in ranking order.
     */
    private static List<Object> jobs(Map<String, Object> answer, String ranking, String key) {
        return ((List<?>) answer.get(ranking)).stream().<Object>map(row -> ((Map<?, ?>) row).get(key)).toList();
    }

    @Test
    void overviewGivesTheFourMetricsOfTheReadableJobs() {
        Map<String, Object> overview = tools.getDoraOverview(1, null, null, "UTC");
        assertEquals(1, overview.get("period_days"));
        assertEquals("UTC", overview.get("time_zone"));
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), overview.get("to"));
        // Worked from record(): gone is deleted, secret unreadable and the aborted run left out,
        // so app's success, failure, success and lib's success remain, 4 in one day, with 1
        // failure in 4 for 25%. Lead time runs from scheduled time to end over the successes only:
        // 61, 61 and 31 minutes average 51m. The restore runs from the end of app's failure 9
        // hours ago to the end of its next success 5 hours ago, past the aborted run: 4h.
        assertEquals(Map.of("value", "4.00 per day", "band", "Elite", "raw_value", 4.0), overview.get("deployment_frequency"));
        assertEquals(Map.of("value", "51m", "band", "Elite", "raw_value", 3_060_000), overview.get("lead_time"));
        assertEquals(Map.of("value", "4h", "band", "High", "raw_value", (int) (4 * HOUR)), overview.get("mttr"));
        assertEquals(Map.of("value", "25.0%", "band", "High", "raw_value", 25.0), overview.get("change_failure_rate"));
    }

    @Test
    void pipelineRankingsLeaveOutAbortedRunsAndUnreadableJobs() {
        Map<String, Object> rankings = tools.getDoraPipelineRankings(1, null, null, "UTC", null);
        assertEquals(10, rankings.get("limit"));
        assertEquals(List.of("app", "lib"), jobs(rankings, "slowest", "job"));
        // Only app has a failure, counted over its three runs without the aborted one; its
        // success, failure, success gives two flips.
        assertEquals(List.of(3), jobs(rankings, "most_failing", "builds"));
        assertEquals(List.of(2), jobs(rankings, "flakiest", "flips"));
        // app averaged 2 hours the day before, from its build 30 hours ago, and 1 hour now, so
        // -50%; lib went from 10 to 30 minutes, so only app is listed.
        assertEquals(List.of(-50.0), jobs(rankings, "most_improved", "change_percent"));
        assertEquals(List.of(7_200_000), jobs(rankings, "most_improved", "previous_avg_duration_ms"));
        assertEquals(List.of("app"), jobs(tools.getDoraPipelineRankings(1, null, null, "UTC", 1), "slowest", "job"));

        jenkins.actAs(Jenkins.ADMINISTER);
        assertEquals(List.of("secret", "app", "lib"), jobs(tools.getDoraPipelineRankings(1, null, null, "UTC", null), "slowest", "job"));
        config.setShowDeletedPipelines(true);
        rankings = tools.getDoraPipelineRankings(1, null, null, "UTC", null);
        // gone ran 4 hours and secret 3, ahead of app's hour and lib's half hour.
        assertEquals(List.of("gone", "secret", "app", "lib"), jobs(rankings, "slowest", "job"));
        assertEquals(true, at(rankings, "slowest", "0", "deleted"));
        assertTrue((Long) at(rankings, "slowest", "0", "deleted_at") >= now);
        assertFalse(((Map<?, ?>) at(rankings, "slowest", "1")).containsKey("deleted"));
    }

    @Test
    void stageRankingsGroupByNameAndCutLongNames() {
        Map<String, Object> rankings = tools.getDoraStageRankings(1, null, null, "UTC", null);
        assertEquals(List.of("Build", "x".repeat(200) + "\u2026"), jobs(rankings, "slowest", "stage"));
        // Build averages app's three non-aborted ten-minute stages with lib's twenty-minute one:
        // 3,000,000 / 4 = 750,000; counting the aborted run would give 720,000.
        assertEquals(List.of(750_000, 300_000), jobs(rankings, "slowest", "avg_duration_ms"));
        // Only the cut stage failed, in its one run.
        assertEquals(List.of(100.0), jobs(rankings, "most_failing", "failure_rate"));
    }

    @Test
    void trendsGiveADayEachForOneReadableJob() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Map<String, Object> trends = tools.getDoraTrends("app", null, today.minusDays(3).toString(), today.toString(), "UTC");
        assertEquals(List.of(today.minusDays(3).toString(), today.minusDays(2).toString(), today.minusDays(1).toString(), today.toString()), jobs(trends, "points", "date"));
        // All five of app's builds fall in the range; the four other than the aborted run are
        // counted.
        assertEquals(4, jobs(trends, "points", "builds").stream().mapToInt(n -> (Integer) n).sum());
        // The first day has no builds, the oldest being 30 hours old, so its average is null
        // rather than 0.
        assertNull(at(trends, "points", "0", "avg_duration_ms"));

        // An unreadable, a deleted and a missing job get the same message, so the answer does not
        // tell them apart.
        for (String hidden : List.of("secret", "gone", "nope")) {
            assertTrue(assertThrows(NoSuchElementException.class, () -> tools.getDoraTrends(hidden, 3, null, null, "UTC"))
                    .getMessage().startsWith("No such job " + hidden + "."));
        }
        // BadParameterException extends IllegalArgumentException, so a refused parameter also
        // passes this check.
        assertThrows(IllegalArgumentException.class, () -> tools.getDoraTrends(null, 367, null, null, "UTC"));
        jenkins.actAs(Jenkins.ADMINISTER);
        config.setShowDeletedPipelines(true);
        assertEquals("gone", tools.getDoraTrends("gone", 3, null, null, "UTC").get("job"));
    }

    @Test
    void refusesCallersWithoutReadAndHidesDatabaseFailures() throws Exception {
        jenkins.actAs(null);
        assertThrows(SecurityException.class, () -> tools.getDoraOverview(null, null, null, null));
        jenkins.actAs(Jenkins.READ);
        Files.writeString(MetricsStore.getInstance().getDatabaseFile().toPath(), "not a database ".repeat(200));
        StoreUnavailableException e = assertThrows(StoreUnavailableException.class, () -> tools.getDoraStageRankings(null, null, null, null, null));
        // Only the fixed message and no cause: the database error behind it does not reach the MCP
        // caller.
        assertEquals(StoreUnavailableException.MESSAGE, e.getMessage());
        assertNull(e.getCause());
    }

    @Test
    void bandsStreaksAndRetention() {
        WorkflowJob old = new WorkflowJob("old");
        build(old, Result.FAILURE, now - 40 * DAY, HOUR);
        build(old, Result.FAILURE, now - 39 * DAY, HOUR);
        // Only old's builds fall in the period below, which ends 30 days ago: failures ending 40
        // and 39 days ago, then a success ending 31 days ago.
        build(old, Result.SUCCESS, now - 31 * DAY, 30 * DAY);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Map<String, Object> overview = tools.getDoraOverview(null, today.minusDays(200).toString(), today.minusDays(30).toString(), "UTC");
        // The restore runs from the first failure of the streak: 9 days, not 8.
        assertEquals("9d", at(overview, "mttr", "value"));
        for (String metric : List.of("deployment_frequency", "lead_time", "mttr", "change_failure_rate")) {
            assertEquals("Low", at(overview, metric, "band"), metric);
        }
        Map<String, Object> empty = tools.getDoraOverview(null, "2001-01-01", "2001-01-02", "UTC");
        // A range with no builds gives two N/A texts and a null raw value for lead time.
        assertEquals(Arrays.asList("N/A", "N/A", null), ((Map<?, ?>) at(empty, "lead_time")).values().stream().toList());
        // With one day of retention, the two builds older than a day are left out of the frequency.
        config.setRetentionDays(1);
        // 4.0 holds only if the period shrinks to the one retained day: app's success, failure,
        // success and lib's newest success give 4 in one day, where over 3 days they would give
        // about 1.33.
        assertEquals(4.0, (Double) at(tools.getDoraOverview(3, null, null, "UTC"), "deployment_frequency", "raw_value"), 0.01);
    }

    @Test
    void rankingLimitDefaultsAndCaps() {
        assertEquals(10, DoraApiAction.rankingLimit(""));
        // Empty gives the default 10, and 500 is cut to 100.
        assertEquals(100, DoraApiAction.rankingLimit("500"));
        config.setTopN(150);
        // With topN set to 150, the same 500 is cut to 150 instead.
        assertEquals(150, DoraApiAction.rankingLimit("500"));
        assertEquals("limit", assertThrows(BadParameterException.class, () -> DoraApiAction.rankingLimit("0")).getParameter());
        assertEquals("limit", assertThrows(BadParameterException.class, () -> DoraApiAction.rankingLimit("ten")).getParameter());
    }
}

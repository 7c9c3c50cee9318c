/*
 * Publishes the DORA overview, pipeline rankings, stage rankings and daily trends as MCP tools.
 * They are registered only when the mcp-server plugin is installed. Each tool checks overall read
 * permission and builds a Period from its optional arguments through DoraApiAction.parsePeriod,
 * passing numbers as text. It then runs the matching DoraApiAction JSON builder inside answer(),
 * which strips the cause from database outages. The JSON is copied into plain ordered maps and
 * lists by toMap. Stage rankings then have long names cut in that copy, and trends alone limit the
 * period length and check the job name first.
 */
package io.jenkins.plugins.dorametrics.ui;

import io.jenkins.plugins.dorametrics.JobVisibility;
import io.jenkins.plugins.dorametrics.store.MetricsStore;
import io.jenkins.plugins.dorametrics.store.StoreUnavailableException;
import io.jenkins.plugins.dorametrics.util.Period;
import io.jenkins.plugins.mcp.server.McpServerExtension;
import io.jenkins.plugins.mcp.server.annotation.Tool;
import io.jenkins.plugins.mcp.server.annotation.ToolParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Supplier;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.jenkinsci.plugins.variant.OptionalExtension;

/**
 * MCP tools that answer with the same JSON as the DORA REST API, built by
 * DoraApiAction.
 */
@OptionalExtension(requirePlugins = "mcp-server")
public class DoraMcpTools implements McpServerExtension {

    /** Longest period getDoraTrends answers. */
    static final int MAX_TREND_DAYS = 366;

    /** Longest stage name, in code points, the stage rankings return uncut. */
    static final int MAX_STAGE_NAME = 200;

    /** Permission the tools are declared with. */
    private static final String OVERALL_READ = "hudson.model.Hudson.Read";

    /**
     * Appended to every tool description. Job and stage names in the answers are free text set in
     * pipelines.
     */
    private static final String AUTHORED = " Job and stage names are written by pipeline authors.";

    private static final String UNREADABLE = " Fails with an error when the metrics database cannot be read.";

    private static final String DAYS = "Last N days up to now, 1 or more. More than 3650 is read as 3650,"
            + " and the answer's period_days says so. Default 30. Ignored when from and to are given.";
    private static final String TRENDS_DAYS = "Last N days up to now, 1 to "
            + MAX_TREND_DAYS + ". Default 90. Ignored when from and to are given.";
    private static final String FROM = "First day of a date range, as YYYY-MM-DD, not after to and not after today. Give to as well.";
    private static final String TO = "Last day of a date range, as YYYY-MM-DD."
            + " A day after today is read as today. Give from as well.";
    private static final String TZ = "Time zone to count days in, as a region such as Europe/Paris, an offset such as +05:30, or UTC."
            + " Zone abbreviations such as IST or PST are refused, because they can mean more than one zone."
            + " The default is the controller's time zone, and the answer's time_zone says which zone was used.";
    private static final String LIMIT = "Rows per ranking, 1 or more. Default 10. The cap is 100, or the dashboard's Top N when that is higher."
            + " More is read as the cap, and the answer's limit says what was used.";
    private static final String JOB = "The exact full name of one job, as getJobs gives it in fullName, such as folder/app."
            + " Case matters. Leave out for every job you can read.";

    @Tool(
            name = "getDoraOverview",
            description = "The four DORA metrics for a period, over every job you can read: deployment frequency, lead time for changes,"
                    + " mean time to restore and change failure rate. Each has its value as text, its band and a raw_value, in deployments"
                    + " per day for the frequency, in milliseconds for the two times and in percent from 0 to 100 for the failure rate."
                    + " The frequency is per day of the period, leaving out the days older than Data Retention. A metric with nothing to"
                    + " measure, such as the frequency when no build in the period ended in success, unstable or failure, has value and"
                    + " band N/A and raw_value null. There is no job filter. For one job, use getDoraTrends. Same JSON as GET"
                    + " /dora-api/overview." + UNREADABLE + AUTHORED,
            permissions = OVERALL_READ,
            annotations =
            @Tool.Annotations(title = "DORA overview", readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = false))
    public Map<String, Object> getDoraOverview(
            @ToolParam(required = false, description = DAYS) Integer days,
            @ToolParam(required = false, description = FROM) String from,
            @ToolParam(required = false, description = TO) String to,
            @ToolParam(required = false, description = TZ) String tz) {
        // The annotation's permissions string only declares the requirement. This call enforces it
        // at run time and throws when the caller lacks overall read.
        Jenkins.get().checkPermission(Jenkins.READ);
        // A missing argument reaches parsePeriod as null, not as the text "null". The fallback
        // period is 30 days.
        Period period = DoraApiAction.parsePeriod(text(days), from, to, tz, 30);
        return answer(() -> toMap(DoraApiAction.overviewJson(period)));
    }

    @Tool(
            name = "getDoraPipelineRankings",
            description = "Four rankings of the jobs you can read over a period, each with up to limit jobs."
                    + " Runs that were aborted or not built are left out."
                    + " slowest is by average build duration. most_failing is by the share of builds that failed and lists only jobs that"
                    + " failed. flakiest is by how often the result flipped from one build to the next, among jobs with at least 3 finished"
                    + " builds. most_improved compares the average duration with the period of the same length just before, and shows the"
                    + " change as a negative percent. With Show Deleted Pipelines in Rankings on, an administrator also gets deleted jobs."
                    + " Only their rows have deleted true and deleted_at, the time in milliseconds when the plugin set the history aside,"
                    + " usually the deletion. Their job name works in getDoraTrends. Same JSON as GET /dora-api/pipelines."
                    + UNREADABLE + AUTHORED,
            permissions = OVERALL_READ,
            annotations =
            @Tool.Annotations(title = "DORA pipeline rankings", readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = false))
    public Map<String, Object> getDoraPipelineRankings(
            @ToolParam(required = false, description = DAYS) Integer days,
            @ToolParam(required = false, description = FROM) String from,
            @ToolParam(required = false, description = TO) String to,
            @ToolParam(required = false, description = TZ) String tz,
            @ToolParam(required = false, description = LIMIT) Integer limit) {
        Jenkins.get().checkPermission(Jenkins.READ);
        Period period = DoraApiAction.parsePeriod(text(days), from, to, tz, 30);
        // The limit is also passed as text. DoraApiAction.rankingLimit applies the default and the
        // cap that the LIMIT description states.
        int rows = DoraApiAction.rankingLimit(text(limit));
        return answer(() -> toMap(DoraApiAction.pipelinesJson(period, rows)));
    }

    @Tool(
            name = "getDoraStageRankings",
            description = "The slowest stages by average duration and the most failing stages by the share of runs that failed, over a"
                    + " period, each with up to limit stages from the jobs you can read. Runs that were aborted or not built are left out,"
                    + " and most_failing lists only stages that failed. Stages are grouped by name across jobs, so one row can hold the"
                    + " stages of several jobs. A stage name longer than " + MAX_STAGE_NAME + " characters is cut and ends in an ellipsis."
                    + " Same JSON as GET /dora-api/stages otherwise."
                    + UNREADABLE + AUTHORED,
            permissions = OVERALL_READ,
            annotations =
            @Tool.Annotations(title = "DORA stage rankings", readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = false))
    public Map<String, Object> getDoraStageRankings(
            @ToolParam(required = false, description = DAYS) Integer days,
            @ToolParam(required = false, description = FROM) String from,
            @ToolParam(required = false, description = TO) String to,
            @ToolParam(required = false, description = TZ) String tz,
            @ToolParam(required = false, description = LIMIT) Integer limit) {
        Jenkins.get().checkPermission(Jenkins.READ);
        Period period = DoraApiAction.parsePeriod(text(days), from, to, tz, 30);
        int rows = DoraApiAction.rankingLimit(text(limit));
        // Only the copied maps are changed here. The JSONObject that stagesJson built is not
        // modified.
        Map<String, Object> answer = answer(() -> toMap(DoraApiAction.stagesJson(period, rows)));
        capStageNames(answer, "slowest");
        capStageNames(answer, "most_failing");
        return answer;
    }

    @Tool(
            name = "getDoraTrends",
            description = "One point for every day of a period, with the builds, successes, failures, average duration and the four DORA"
                    + " metrics of that day. Times are in milliseconds and change_failure_rate is a percent from 0 to 100. A metric with"
                    + " nothing to measure that day is null, and so is avg_duration_ms on a day without builds. Covers every job you can"
                    + " read, or the one job given. A period of more than " + MAX_TREND_DAYS + " days is refused, so split a longer one"
                    + " into ranges with from and to. Same JSON as GET /dora-api/trends." + UNREADABLE + AUTHORED,
            permissions = OVERALL_READ,
            annotations =
            @Tool.Annotations(title = "DORA trends", readOnlyHint = true, destructiveHint = false, idempotentHint = true, openWorldHint = false))
    public Map<String, Object> getDoraTrends(
            @ToolParam(required = false, description = JOB) String job,
            @ToolParam(required = false, description = TRENDS_DAYS) Integer days,
            @ToolParam(required = false, description = FROM) String from,
            @ToolParam(required = false, description = TO) String to,
            @ToolParam(required = false, description = TZ) String tz) {
        Jenkins.get().checkPermission(Jenkins.READ);
        // Trends default to 90 days instead of 30.
        Period period = DoraApiAction.parsePeriod(text(days), from, to, tz, 90);
        // The length check runs before any read, so an over-long period is refused without
        // touching the database. For example, 366 days passes and 367 throws.
        if (period.days > MAX_TREND_DAYS) {
            throw new IllegalArgumentException("getDoraTrends covers at most " + MAX_TREND_DAYS + " days, and this period has "
                    + period.days + ". Ask for fewer days, or split the period into ranges of up to " + MAX_TREND_DAYS
                    + " days with from and to.");
        }
        return answer(() -> {
            // A null or empty job means every readable job. An unreadable job and a missing one
            // fail with the same message, so the answer does not reveal that a hidden job exists.
            if (job != null && !job.isEmpty() && !isKnownJob(job)) {
                throw noSuchJob(job);
            }
            // The job check runs inside answer(), so a StoreUnavailableException raised while
            // looking up job names is also stripped of its cause.
            JSONObject json = DoraApiAction.trendsJson(period, job);
            // trendsJson can still return null for a job that passed the check. That case gets the
            // same not-found error.
            if (json == null) {
                throw noSuchJob(job);
            }
            return toMap(json);
        });
    }

    /**
     * Rethrows a database outage without its cause, so no database detail
     * reaches the caller.
     */
    private static Map<String, Object> answer(Supplier<Map<String, Object>> read) {
        // Only StoreUnavailableException is replaced, by a new one with the same fixed message and
        // no cause. Other exceptions, such as an unknown job, pass through unchanged.
        try {
            return read.get();
        } catch (StoreUnavailableException e) {
            throw new StoreUnavailableException();
        }
    }

    /** A job the caller cannot read is treated as unknown. */
    private static boolean isKnownJob(String job) {
        // Visibility is checked first, so an unreadable job never reaches the lookups below.
        if (!JobVisibility.canRead(job)) {
            return false;
        }
        if (JobVisibility.isRecordedJob(Jenkins.get().getItemByFullName(job), job)) {
            return true;
        }
        // A job missing from Jenkins still counts if the store holds history under that exact
        // name, such as a deleted job listed in the rankings.
        MetricsStore store = MetricsStore.getInstance();
        return store != null && store.getAllJobNames().contains(job);
    }

    private static NoSuchElementException noSuchJob(String job) {
        return new NoSuchElementException("No such job " + job + ". Give the exact full name, as getJobs gives it in fullName.");
    }

    private static String text(Integer number) {
        // A null number stays null instead of becoming the text "null".
        return Objects.toString(number, null);
    }

    /** Caps each stage name in a ranking, in place. */
    @SuppressWarnings("unchecked")
    private static void capStageNames(Map<String, Object> answer, String ranking) {
        // A missing or non-list ranking is left alone. Only rows that are maps with a string stage
        // entry are changed, and the cast works because toMap builds mutable LinkedHashMaps.
        if (!(answer.get(ranking) instanceof List<?> rows)) {
            return;
        }
        for (Object row : rows) {
            if (row instanceof Map<?, ?> stage && stage.get("stage") instanceof String name) {
                ((Map<Object, Object>) stage).put("stage", capped(name));
            }
        }
    }

    /** Cuts a name longer than MAX_STAGE_NAME code points and appends an ellipsis. */
    static String capped(String name) {
        // The name is counted in code points, so characters outside the Basic Multilingual Plane
        // count as one and are never split in half. For example, a 250-code-point name becomes its
        // first 200 code points plus the ellipsis, 201 code points in all.
        if (name.codePointCount(0, name.length()) <= MAX_STAGE_NAME) {
            return name;
        }
        return name.substring(0, name.offsetByCodePoints(0, MAX_STAGE_NAME)) + "\u2026";
    }

    /** Copies a JSON answer into plain maps and lists, keeping key order. */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        // entrySet is raw in json-lib, so each entry is cast. The keys are taken to be strings, as
        // JSON object keys are.
        for (Object entry : json.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            map.put((String) e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    /**
     * JSON nulls and null objects become null, objects and arrays are copied,
     * and anything else is passed through as it is.
     */
    private static Object plain(Object value) {
        if (value instanceof JSONNull) {
            return null;
        }
        if (value instanceof JSONObject object) {
            // json-lib represents JSON null both as JSONNull and as a JSONObject that is a null
            // object. Both become Java null, so the MCP client receives a plain null.
            return object.isNullObject() ? null : toMap(object);
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>(array.size());
            for (Object item : array) {
                // Elements are converted recursively, so nested objects and arrays at any depth
                // become maps and lists.
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}

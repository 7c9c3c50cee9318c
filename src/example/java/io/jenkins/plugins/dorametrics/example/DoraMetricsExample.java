/*
 * The start: plays Jenkins' part for the plugin, and no more. It starts the stand-in Jenkins on a
 * scratch folder, registers the plugin's extensions, lets Jenkins load jobs with history (the
 * import) and complete new builds (the RunListener), then, as a reader, calls the four MCP tools
 * and prints their answers as JSON, prints the database warning's state, and uploads one snapshot
 * through an export target of its own.
 */
package io.jenkins.plugins.dorametrics.example;

import com.cloudbees.workflow.rest.external.StageNodeExt;
import com.cloudbees.workflow.rest.external.StatusExt;

import hudson.model.Result;

import io.jenkins.plugins.dorametrics.DoraGlobalConfiguration;
import io.jenkins.plugins.dorametrics.collectors.BuildHistoryImporter;
import io.jenkins.plugins.dorametrics.collectors.PipelineRunListener;
import io.jenkins.plugins.dorametrics.export.ExportStorageConfig;
import io.jenkins.plugins.dorametrics.store.DatabaseHealthMonitor;
import io.jenkins.plugins.dorametrics.ui.DoraMcpTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;

/** Runs the plugin inside the stand-in Jenkins and prints what it answers. */
public final class DoraMetricsExample {

    private static final long HOUR_MS = 60L * 60L * 1000L;

    private DoraMetricsExample() {
    }

    public static void main(String[] args) throws Exception {
        File home = Files.createTempDirectory("dora-example").toFile();
        Jenkins jenkins = new Jenkins(home);
        long now = System.currentTimeMillis();
        // History from before the plugin was installed: only the import can record it.
        WorkflowJob app = new WorkflowJob("team/app");
        WorkflowJob docs = new WorkflowJob("docs");
        for (int day = 6; day >= 2; day--) {
            build(app, now - day * 24 * HOUR_MS, day == 4 ? Result.FAILURE : Result.SUCCESS, 12);
            build(docs, now - day * 24 * HOUR_MS + HOUR_MS, Result.SUCCESS, 3);
        }
        jenkins.addExtension(new DoraGlobalConfiguration());
        jenkins.addExtension(new PipelineRunListener());
        jenkins.addExtension(new BuildHistoryImporter());
        DatabaseHealthMonitor monitor = new DatabaseHealthMonitor();
        jenkins.addExtension(monitor);
        DoraMcpTools tools = new DoraMcpTools();
        jenkins.addExtension(tools);
        jenkins.loaded();
        // New builds today, recorded by the RunListener as they complete.
        build(app, now - 5 * HOUR_MS, Result.FAILURE, 15);
        build(app, now - 3 * HOUR_MS, Result.SUCCESS, 10);
        build(docs, now - 2 * HOUR_MS, Result.ABORTED, 1);

        jenkins.actAs(Jenkins.READ);
        print("getDoraOverview", tools.getDoraOverview(7, null, null, "UTC"));
        print("getDoraPipelineRankings", tools.getDoraPipelineRankings(7, null, null, "UTC", 5));
        print("getDoraStageRankings", tools.getDoraStageRankings(7, null, null, "UTC", 5));
        Map<String, Object> trends = tools.getDoraTrends("team/app", 7, null, null, "UTC");
        print("getDoraTrends", trends);

        jenkins.actAs(Jenkins.ADMINISTER);
        System.out.println("DatabaseHealthMonitor: activated " + monitor.isActivated() + ", failing " + monitor.isFailing()
                + ", database " + monitor.getDatabasePath() + ", import covers " + monitor.getImportDays() + " days");

        File exports = new File(home, "exports");
        byte[] snapshot = JSONObject.fromObject(trends).toString().getBytes(StandardCharsets.UTF_8);
        new FolderTarget(exports).upload(new ExportStorageConfig.Snapshot() {
            @Override
            public long length() {
                return snapshot.length;
            }

            @Override
            public InputStream open() {
                return new ByteArrayInputStream(snapshot);
            }
        }, "trends.json");
        System.out.println("Uploaded snapshot: " + new File(exports, "trends.json") + ", "
                + new File(exports, "trends.json").length() + " bytes");
    }

    /** Schedules a build ending {@code endMs}, lasting {@code minutes}, with a Build and a Test stage. */
    private static void build(WorkflowJob job, long endMs, Result result, int minutes) {
        long duration = minutes * 60_000L;
        StatusExt test = result == Result.FAILURE ? StatusExt.FAILED : StatusExt.SUCCESS;
        WorkflowRun run = new WorkflowRun(job, endMs - duration - 30_000L,
                new StageNodeExt("Build", StatusExt.SUCCESS, duration / 3), new StageNodeExt("Test", test, duration - duration / 3));
        run.finish(result, endMs - duration, duration);
    }

    private static void print(String tool, Map<String, Object> answer) {
        System.out.println(tool + ": " + JSONObject.fromObject(answer).toString(2));
    }

    /** An export target of the example's own: writes each upload into a folder. */
    private static final class FolderTarget extends ExportStorageConfig {

        private final File folder;

        FolderTarget(File folder) {
            this.folder = folder;
        }

        @Override
        public String getStorageType() {
            return "folder";
        }

        @Override
        public String getCredentialsId() {
            return null;
        }

        @Override
        public void upload(String content, String fileName) throws IOException {
            Files.createDirectories(folder.toPath());
            Files.writeString(new File(folder, fileName).toPath(), content);
        }
    }
}

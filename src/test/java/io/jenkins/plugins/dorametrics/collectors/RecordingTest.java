/*
 * Completed pipeline builds reach the store through the RunListener, and earlier ones through the
 * import when Jenkins has loaded its jobs.
 */
package io.jenkins.plugins.dorametrics.collectors;

import static io.jenkins.plugins.dorametrics.Fixture.DAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cloudbees.workflow.rest.external.StageNodeExt;
import com.cloudbees.workflow.rest.external.StatusExt;

import hudson.model.Result;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;

import io.jenkins.plugins.dorametrics.Fixture;
import io.jenkins.plugins.dorametrics.store.JobScope;
import io.jenkins.plugins.dorametrics.store.MetricsStore;
import io.jenkins.plugins.dorametrics.store.MetricsStore.Build;
import io.jenkins.plugins.dorametrics.store.MetricsStore.Stage;

import java.io.File;
import java.util.List;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks both ways a finished pipeline build reaches the store: through the RunListener when it
 * completes after the plugin is registered, and through the import that loaded() starts for builds
 * that completed before. Each test reads back through MetricsStore.getInstance() and compares
 * whole Build or Stage lists, so a change to any recorded field, or a build recorded twice, makes
 * the assertion fail.
 */
class RecordingTest {

    /**
     * Built with a null exclusion; both tests read every recorded job through it.
     */
    private static final JobScope ALL = JobScope.excluding(null);

    @Test
    void recordsACompletedRunWithItsStagesOnce(@TempDir File home) {
        Fixture.plugin(new Jenkins(home));
        long end = System.currentTimeMillis();
        // Fixture.build starts the run 5000 ms before end and schedules it a minute before that,
        // which gives the end - 65_000 and end - 5000 in the expected Build.
        WorkflowRun run = Fixture.build(new WorkflowJob("folder/app"), Result.FAILURE, end, 5000,
                new StageNodeExt("Build", StatusExt.SUCCESS, 2000), new StageNodeExt("Test", StatusExt.FAILED, 3000),
                new StageNodeExt("Deploy", StatusExt.NOT_EXECUTED, 0));
        MetricsStore store = MetricsStore.getInstance();
        List<Build> builds = List.of(new Build("folder/app", 1, "FAILURE", end - 65_000, end - 5000, end));
        // The Deploy stage, never run, is not expected among the stored stages.
        List<Stage> stages = List.of(new Stage("Build", "SUCCESS", 2000), new Stage("Test", "FAILED", 3000));
        assertEquals(builds, store.builds(0, Long.MAX_VALUE, ALL));
        assertEquals(stages, store.stages(0, Long.MAX_VALUE, ALL));
        // Recorded again, as the import does after the listener: nothing changes and nothing fails.
        RunListener.fireCompleted(run, TaskListener.NULL);
        assertEquals(builds, store.builds(0, Long.MAX_VALUE, ALL));
        assertEquals(stages, store.stages(0, Long.MAX_VALUE, ALL));
        assertFalse(store.health().isFailing());
        assertEquals(0, store.health().buildsNotRecorded());
    }

    @Test
    void importsFinishedRunsWithinRetentionOnLoad(@TempDir File home) {
        Jenkins jenkins = new Jenkins(home);
        WorkflowJob job = new WorkflowJob("app");
        long now = System.currentTimeMillis();
        Fixture.build(job, Result.SUCCESS, now - 400 * DAY, 1000);
        Fixture.build(job, Result.SUCCESS, now - 2 * DAY, 1000);
        Fixture.build(job, Result.ABORTED, now - DAY, 1000);
        new WorkflowRun(job, now);
        // The builds above completed before the extensions were registered, so no listener saw
        // them and only loaded() can import them.
        Fixture.plugin(jenkins).loaded();
        List<Build> builds = MetricsStore.getInstance().builds(0, Long.MAX_VALUE, ALL);
        // Only build 2 is expected: the 400-day-old build, the aborted build and the run that
        // never finished are all left out.
        assertEquals(List.of(2), builds.stream().map(Build::number).toList());
    }
}

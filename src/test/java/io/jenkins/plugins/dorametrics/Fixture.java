/*
 * Test helper that plays Jenkins' part, as the example does: registers the plugin's extensions
 * with the stand-in Jenkins and completes builds through it.
 */
package io.jenkins.plugins.dorametrics;

import com.cloudbees.workflow.rest.external.StageNodeExt;

import hudson.ExtensionList;
import hudson.model.Result;

import io.jenkins.plugins.dorametrics.collectors.BuildHistoryImporter;
import io.jenkins.plugins.dorametrics.collectors.PipelineRunListener;
import io.jenkins.plugins.dorametrics.store.DatabaseHealthMonitor;
import io.jenkins.plugins.dorametrics.ui.DoraMcpTools;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;

/** Jenkins' part in the tests. */
public final class Fixture {

    public static final long HOUR = 60L * 60L * 1000L;
    public static final long DAY = 24L * HOUR;

    private Fixture() {
    }

    /** Registers the plugin's extensions, as Jenkins does when it loads the plugin. */
    public static Jenkins plugin(Jenkins jenkins) {
        for (Object e : new Object[] {new DoraGlobalConfiguration(), new PipelineRunListener(), new BuildHistoryImporter(),
            new DatabaseHealthMonitor(), new DoraMcpTools()}) {
            jenkins.addExtension(e);
        }
        return jenkins;
    }

    /** Completes a build that ends at {@code endMs}, started {@code durationMs} before, scheduled a minute before that. */
    public static WorkflowRun build(WorkflowJob job, Result result, long endMs, long durationMs, StageNodeExt... stages) {
        WorkflowRun run = new WorkflowRun(job, endMs - durationMs - 60_000L, stages);
        run.finish(result, endMs - durationMs, durationMs);
        return run;
    }

    public static <T> T extension(Class<T> type) {
        return ExtensionList.lookup(type).get(0);
    }
}

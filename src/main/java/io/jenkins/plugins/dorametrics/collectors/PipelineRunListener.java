/*
 * Records each completed pipeline build, with the stages the stage view gives for it, in the
 * metrics store. Only finished builds count: success, unstable or failure.
 */
package io.jenkins.plugins.dorametrics.collectors;

import com.cloudbees.workflow.rest.external.RunExt;
import com.cloudbees.workflow.rest.external.StageNodeExt;
import com.cloudbees.workflow.rest.external.StatusExt;

import hudson.Extension;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;

import io.jenkins.plugins.dorametrics.store.MetricsStore;

import java.util.ArrayList;
import java.util.List;

import org.jenkinsci.plugins.workflow.job.WorkflowRun;

/** Records completed pipeline builds. */
@Extension
public class PipelineRunListener extends RunListener<Run<?, ?>> {

    @Override
    public void onCompleted(Run<?, ?> run, TaskListener listener) {
        MetricsStore store = MetricsStore.getInstance();
        if (run instanceof WorkflowRun pipeline && store != null) {
            record(store, pipeline);
        }
    }

    /** Records a finished build and its finished stages; aborted and not-built builds are left out. */
    static void record(MetricsStore store, WorkflowRun run) {
        Result result = run.getResult();
        if (result != Result.SUCCESS && result != Result.UNSTABLE && result != Result.FAILURE) {
            return;
        }
        List<MetricsStore.Stage> stages = new ArrayList<>();
        for (StageNodeExt stage : RunExt.create(run).getStages()) {
            StatusExt status = stage.getStatus();
            if (status == StatusExt.SUCCESS || status == StatusExt.UNSTABLE || status == StatusExt.FAILED) {
                stages.add(new MetricsStore.Stage(stage.getName(), status.name(), stage.getDurationMillis()));
            }
        }
        long started = run.getStartTimeInMillis();
        store.record(new MetricsStore.Build(run.getParent().getFullName(), run.getNumber(), result.toString(),
                run.getTimeInMillis(), started, started + run.getDuration()), stages);
    }
}

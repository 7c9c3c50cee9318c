/*
 * Stand-in for the pipeline plugin: one pipeline build, with the stages the host ran in it.
 */
package org.jenkinsci.plugins.workflow.job;

import com.cloudbees.workflow.rest.external.StageNodeExt;

import hudson.model.Run;

import java.util.List;

/** A pipeline build and its stages. */
public class WorkflowRun extends Run<WorkflowJob, WorkflowRun> {

    /** Read by the stage view stand-in. */
    public final List<StageNodeExt> stages;

    /** Host side: schedules the next build of {@code job}, which will run these stages. */
    public WorkflowRun(WorkflowJob job, long timeInMillis, StageNodeExt... stages) {
        super(job, timeInMillis);
        this.stages = List.of(stages);
    }
}

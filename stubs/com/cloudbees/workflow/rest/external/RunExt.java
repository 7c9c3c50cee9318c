/*
 * Stand-in for the pipeline stage view plugin: the stage view of one pipeline build.
 */
package com.cloudbees.workflow.rest.external;

import java.util.List;

import org.jenkinsci.plugins.workflow.job.WorkflowRun;

/** A build as the stage view shows it. */
public class RunExt {

    private final List<StageNodeExt> stages;

    private RunExt(List<StageNodeExt> stages) {
        this.stages = stages;
    }

    public static RunExt create(WorkflowRun run) {
        return new RunExt(run.stages);
    }

    public List<StageNodeExt> getStages() {
        return stages;
    }
}

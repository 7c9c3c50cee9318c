/*
 * Stand-in for the pipeline stage view plugin: one stage of a build.
 */
package com.cloudbees.workflow.rest.external;

/** A stage: its name, status and duration. */
public class StageNodeExt {

    private final String name;
    private final StatusExt status;
    private final long durationMillis;

    /** Host side: a stage as it ran. */
    public StageNodeExt(String name, StatusExt status, long durationMillis) {
        this.name = name;
        this.status = status;
        this.durationMillis = durationMillis;
    }

    public String getName() {
        return name;
    }

    public StatusExt getStatus() {
        return status;
    }

    public long getDurationMillis() {
        return durationMillis;
    }
}

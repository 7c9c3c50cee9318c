/*
 * Stand-in for the pipeline stage view plugin: the status of a stage.
 */
package com.cloudbees.workflow.rest.external;

/** How a stage ended, or that it has not. */
public enum StatusExt {
    SUCCESS,
    UNSTABLE,
    FAILED,
    ABORTED,
    NOT_EXECUTED,
    IN_PROGRESS
}

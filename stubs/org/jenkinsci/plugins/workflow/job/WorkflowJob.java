/*
 * Stand-in for the pipeline plugin: a pipeline job.
 */
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Job;

/** A pipeline job. */
public class WorkflowJob extends Job<WorkflowJob, WorkflowRun> {

    /** Host side: creates the job in the running Jenkins. */
    public WorkflowJob(String fullName) {
        super(fullName);
    }
}

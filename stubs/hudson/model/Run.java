/*
 * Stand-in for Jenkins core: one build of a job. The host creates it scheduled, then finishes it,
 * which fires the RunListeners as a completed build does.
 */
package hudson.model;

import hudson.model.listeners.RunListener;

/** One build: scheduled, started, then finished with a result. */
public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {

    private final JobT parent;
    private final int number;
    private final long timeInMillis;
    private long startTimeInMillis;
    private long duration;
    private Result result;

    /** Host side: schedules the next build of the job at {@code timeInMillis}. */
    @SuppressWarnings("unchecked")
    protected Run(JobT job, long timeInMillis) {
        this.parent = job;
        this.timeInMillis = timeInMillis;
        this.number = job.builds.size() + 1;
        job.builds.add(0, (RunT) this);
    }

    /** Host side: ends the build and fires onCompleted. */
    public void finish(Result result, long startTimeInMillis, long duration) {
        this.result = result;
        this.startTimeInMillis = startTimeInMillis;
        this.duration = duration;
        RunListener.fireCompleted(this, TaskListener.NULL);
    }

    public JobT getParent() {
        return parent;
    }

    public int getNumber() {
        return number;
    }

    /** Null while the build runs. */
    public Result getResult() {
        return result;
    }

    /** When the build was scheduled. */
    public long getTimeInMillis() {
        return timeInMillis;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public long getDuration() {
        return duration;
    }
}

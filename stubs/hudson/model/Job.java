/*
 * Stand-in for Jenkins core: a job with its builds. Creating one puts it into the running
 * Jenkins; deleting it takes it out and tells the ItemListeners.
 */
package hudson.model;

import hudson.model.listeners.ItemListener;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

/** A job and its builds, newest first. */
public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> implements Item {

    private final String fullName;
    final List<RunT> builds = new ArrayList<>();

    /** Host side: creates the job in the running Jenkins. */
    protected Job(String fullName) {
        this.fullName = fullName;
        Jenkins.get().putItem(this);
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    /** The builds, newest first. */
    public List<RunT> getBuilds() {
        return new ArrayList<>(builds);
    }

    /** Removes the job from Jenkins, then fires onDeleted. */
    public void delete() {
        Jenkins.get().removeItem(this);
        ItemListener.fireOnDeleted(this);
    }
}

/*
 * Stand-in for Jenkins core: told when a build completes.
 */
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.model.Run;
import hudson.model.TaskListener;

/** Receives completed builds. */
public abstract class RunListener<R extends Run> {

    /** Called once a build has its result. */
    public void onCompleted(R r, TaskListener listener) {
    }

    /** Tells every registered RunListener that {@code r} completed. */
    @SuppressWarnings("unchecked")
    public static void fireCompleted(Run r, TaskListener listener) {
        for (RunListener<Run> l : ExtensionList.lookup(RunListener.class)) {
            l.onCompleted(r, listener);
        }
    }
}

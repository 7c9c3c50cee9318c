/*
 * Stand-in for Jenkins core: where a build writes its log. Nothing here reads it.
 */
package hudson.model;

/** A build's log. */
public interface TaskListener {

    /** Discards what is written. */
    TaskListener NULL = new TaskListener() {
    };
}

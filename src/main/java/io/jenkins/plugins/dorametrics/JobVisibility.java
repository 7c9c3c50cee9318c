/*
 * Decides which recorded jobs the current user may see in the answers. A job Jenkins shows the
 * user is readable; a job Jenkins no longer has (deleted) is readable only by an administrator
 * who has turned Show Deleted Pipelines in Rankings on.
 */
package io.jenkins.plugins.dorametrics;

import hudson.model.Item;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;

/** Which recorded jobs the current user may read. */
public final class JobVisibility {

    private JobVisibility() {
    }

    /** Whether the current user may see the history recorded under {@code fullName}. */
    public static boolean canRead(String fullName) {
        Jenkins jenkins = Jenkins.get();
        if (jenkins.getItemByFullName(fullName) != null) {
            return true;
        }
        // An administrator can read every job, so for them a missing item is a deleted job.
        DoraGlobalConfiguration config = DoraGlobalConfiguration.get();
        return jenkins.hasPermission(Jenkins.ADMINISTER) && config != null && config.isShowDeletedPipelines();
    }

    /** Whether {@code item} is the pipeline job whose history is recorded under {@code fullName}. */
    public static boolean isRecordedJob(Item item, String fullName) {
        return item instanceof WorkflowJob && item.getFullName().equals(fullName);
    }

    /** The names among {@code recorded} that the current user may not read. */
    public static Set<String> unreadable(Collection<String> recorded) {
        Set<String> hidden = new TreeSet<>();
        for (String name : recorded) {
            if (!canRead(name)) {
                hidden.add(name);
            }
        }
        return hidden;
    }
}

/*
 * Imports the pipeline builds Jenkins already holds once it has loaded its jobs, so history from
 * before the plugin, or from while the database failed, is in the store. Builds recorded before
 * are skipped by the store. Also records when a pipeline job is deleted.
 */
package io.jenkins.plugins.dorametrics.collectors;

import hudson.Extension;
import hudson.model.Item;
import hudson.model.listeners.ItemListener;

import io.jenkins.plugins.dorametrics.DoraGlobalConfiguration;
import io.jenkins.plugins.dorametrics.store.MetricsStore;
import io.jenkins.plugins.dorametrics.store.StoreHealth;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;

/** Imports build history on load and records job deletions. */
@Extension
public class BuildHistoryImporter extends ItemListener {

    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** The days the import covers: the Data Retention days, or 365 without settings. */
    public static int resolveDays(DoraGlobalConfiguration config) {
        return config != null ? config.getRetentionDays() : 365;
    }

    /** The oldest end time the Data Retention days keep, counted back from {@code nowMs}. */
    public static long retainedSince(long nowMs) {
        return nowMs - resolveDays(DoraGlobalConfiguration.get()) * DAY_MS;
    }

    @Override
    public void onLoaded() {
        MetricsStore store = MetricsStore.getInstance();
        if (store == null) {
            return;
        }
        long startedAt = System.currentTimeMillis();
        // Taken first, so builds that fail to be written during the import stay counted.
        StoreHealth.NotRecorded notRecordedAtStart = store.health().notRecorded();
        long since = retainedSince(startedAt);
        for (WorkflowJob job : Jenkins.get().getAllItems(WorkflowJob.class)) {
            for (WorkflowRun run : job.getBuilds()) {
                if (run.getResult() != null && run.getStartTimeInMillis() + run.getDuration() >= since) {
                    PipelineRunListener.record(store, run);
                }
            }
        }
        store.health().importCompleted(notRecordedAtStart, startedAt);
    }

    @Override
    public void onDeleted(Item item) {
        MetricsStore store = MetricsStore.getInstance();
        if (item instanceof WorkflowJob && store != null) {
            store.recordDeletion(item.getFullName(), System.currentTimeMillis());
        }
    }
}

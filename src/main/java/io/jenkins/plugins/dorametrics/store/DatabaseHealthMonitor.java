/*
 * Turns the shared StoreHealth of the existing MetricsStore into an administrator warning. It
 * reports which side is failing, since when and with which errors, and how many builds went
 * unrecorded. Every getter goes through health(), which gives null when no store instance exists,
 * and each one reads null as healthy. The getters read the state afresh on each call, so one page
 * render can see values from slightly different moments. The only state change is doClear, which
 * asks the store to drop the unrecorded-build count.
 */
package io.jenkins.plugins.dorametrics.store;

import hudson.Extension;
import hudson.Util;
import hudson.model.AdministrativeMonitor;

import io.jenkins.plugins.dorametrics.DoraGlobalConfiguration;
import io.jenkins.plugins.dorametrics.collectors.BuildHistoryImporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.verb.POST;

/**
 * Surfaces metrics-database failures on Manage Jenkins, and stays off on a
 * healthy controller: {@link #isActivated()} is false until something breaks.
 */
@Extension
public class DatabaseHealthMonitor extends AdministrativeMonitor {

    @Override
    public String getDisplayName() {
        return "Pipeline DORA Metrics database failures";
    }

    @Override
    public boolean isActivated() {
        StoreHealth health = health();
        // The monitor also stays active after an outage has ended while builds are still counted
        // as unrecorded. This keeps the lost records visible until an administrator clears them or
        // an import reconciles them.
        return health != null && (health.isFailing() || health.buildsNotRecorded() > 0);
    }

    @Override
    public boolean isEnabled() {
        // An active outage shows the monitor even when an administrator has disabled it. Once the
        // outage is over, the monitor respects that setting again.
        return isFailing() || super.isEnabled();
    }

    public boolean isFailing() {
        StoreHealth health = health();
        return health != null && health.isFailing();
    }

    public String getFailure() {
        StoreHealth health = health();
        boolean read = health != null && health.readOutage() != null;
        boolean write = health != null && health.writeOutage() != null;
        // Both sides failing gives "read or write to", and a write-only outage gives "write to".
        // Any other state gives "read", including the state with no outage at all.
        return read && write ? "read or write to" : write ? "write to" : "read";
    }

    public String getFailingFor() {
        long since = Long.MAX_VALUE;
        // The reported duration runs from the earliest open outage. For example, a write outage
        // since 5000 and a read outage since 2000 make since 2000.
        for (StoreHealth.Outage outage : outages(health())) {
            since = Math.min(since, outage.since);
        }
        // Math.max keeps the span at zero if the clock is behind the recorded start. The empty
        // string stands for "no outage".
        return since == Long.MAX_VALUE ? "" : Util.getTimeSpanString(Math.max(0, System.currentTimeMillis() - since));
    }

    public String getError() {
        List<String> messages = new ArrayList<>();
        for (StoreHealth.Outage outage : outages(health())) {
            // Messages are deduplicated, so two sides failing with the same error show it once.
            // The order is write first, then read, as outages() gives them.
            if (!messages.contains(outage.message)) {
                messages.add(outage.message);
            }
        }
        return String.join("; ", messages);
    }

    /** Number of builds whose records could not be written. */
    public int getBuildsNotRecorded() {
        StoreHealth health = health();
        return health != null ? health.buildsNotRecorded() : 0;
    }

    public String getBuildsNotRecordedText() {
        int builds = getBuildsNotRecorded();
        // Pluralizes for the page: 1 gives "1 build was", and 0 or 3 give "0 builds were" or "3
        // builds were".
        return builds == 1 ? "1 build was" : builds + " builds were";
    }

    public String getNotRecordedFor() {
        StoreHealth health = health();
        StoreHealth.NotRecorded skipped = health != null ? health.notRecorded() : null;
        // The span is measured from when the current unrecorded run began. After an import
        // reconciles the run, that is the import's start time.
        return skipped == null ? "" : Util.getTimeSpanString(Math.max(0, System.currentTimeMillis() - skipped.since));
    }

    /** The database file path, or its default name when the store has none. */
    public String getDatabasePath() {
        MetricsStore store = MetricsStore.existingInstance();
        File file = store != null ? store.getDatabaseFile() : null;
        // Falls back to the name "metrics.db" when there is no store or the store reports no file.
        return file != null ? file.getPath() : "metrics.db";
    }

    public int getImportDays() {
        return BuildHistoryImporter.resolveDays(DoraGlobalConfiguration.get());
    }

    /**
     * Dismisses the not-recorded count; the store keeps it while writes are
     * still failing.
     */
    @POST
    public HttpResponse doClear() {
        // The check needs Administer permission, and @POST restricts the action to POST requests.
        // The redirect happens whether or not the store agreed to clear the count.
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        StoreHealth health = health();
        if (health != null) {
            // The result is ignored. While writes still fail, the store keeps the count, so the
            // monitor stays active after the redirect.
            health.clearNotRecorded();
        }
        return HttpResponses.redirectViaContextPath("/manage");
    }

    private static StoreHealth health() {
        MetricsStore store = MetricsStore.existingInstance();
        return store != null ? store.health() : null;
    }

    /** The current outage of each side, writes first. */
    private static List<StoreHealth.Outage> outages(StoreHealth health) {
        List<StoreHealth.Outage> outages = new ArrayList<>();
        if (health != null) {
            StoreHealth.Outage write = health.writeOutage();
            StoreHealth.Outage read = health.readOutage();
            if (write != null) {
                outages.add(write);
            }
            if (read != null) {
                outages.add(read);
            }
        }
        return outages;
    }
}

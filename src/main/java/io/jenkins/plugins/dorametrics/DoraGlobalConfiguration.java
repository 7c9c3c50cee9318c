/*
 * The plugin's global settings on the system configuration page: how many days of history count,
 * how many rows the rankings show, and whether administrators see deleted pipelines in them.
 * Each setter saves at once.
 */
package io.jenkins.plugins.dorametrics;

import hudson.Extension;
import hudson.ExtensionList;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import org.kohsuke.stapler.DataBoundSetter;

/** Data Retention, Top N and Show Deleted Pipelines in Rankings. */
@Extension
public class DoraGlobalConfiguration extends GlobalConfiguration {

    private int retentionDays = 365;
    private int topN = 10;
    private boolean showDeletedPipelines;

    public DoraGlobalConfiguration() {
        load();
    }

    /** The registered settings, or null when Jenkins is not running or has none. */
    public static DoraGlobalConfiguration get() {
        if (Jenkins.getInstanceOrNull() == null) {
            return null;
        }
        ExtensionList<DoraGlobalConfiguration> all = ExtensionList.lookup(DoraGlobalConfiguration.class);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Days of history that count, and that the import covers. */
    public int getRetentionDays() {
        return retentionDays;
    }

    @DataBoundSetter
    public void setRetentionDays(int retentionDays) {
        this.retentionDays = retentionDays;
        save();
    }

    /** Rows the dashboard's rankings show. */
    public int getTopN() {
        return topN;
    }

    @DataBoundSetter
    public void setTopN(int topN) {
        this.topN = topN;
        save();
    }

    /** Whether administrators also see deleted pipelines in the rankings. */
    public boolean isShowDeletedPipelines() {
        return showDeletedPipelines;
    }

    @DataBoundSetter
    public void setShowDeletedPipelines(boolean showDeletedPipelines) {
        this.showDeletedPipelines = showDeletedPipelines;
        save();
    }
}

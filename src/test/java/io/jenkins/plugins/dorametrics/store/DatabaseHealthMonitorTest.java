/*
 * The database warning on Manage Jenkins, driven by a real failing store and the RunListener.
 */
package io.jenkins.plugins.dorametrics.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Result;

import io.jenkins.plugins.dorametrics.Fixture;

import java.io.File;
import java.nio.file.Files;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives DatabaseHealthMonitor with a real store whose database file is overwritten with text, so
 * that writes from the RunListener and reads from the store fail. The first test follows the
 * warning from a failed write through a failed read, a refused and an allowed clear, and recovery
 * after the file is deleted. The second shows the import run by loaded() recording the build the
 * failed write missed, which takes the warning down without a clear.
 */
class DatabaseHealthMonitorTest {

    @Test
    void warnsWhileTheDatabaseFailsUntilCleared(@TempDir File home) throws Exception {
        Jenkins jenkins = Fixture.plugin(new Jenkins(home));
        DatabaseHealthMonitor monitor = Fixture.extension(DatabaseHealthMonitor.class);
        WorkflowJob job = new WorkflowJob("app");
        Fixture.build(job, Result.SUCCESS, System.currentTimeMillis(), 1000);
        assertFalse(monitor.isActivated());

        MetricsStore store = MetricsStore.getInstance();
        File db = store.getDatabaseFile();
        // The text makes the next write fail, and its words are expected back in getError().
        Files.writeString(db.toPath(), "not a database ".repeat(200));
        // Disabled first, yet isEnabled() holds after the failure below, so a new failure turns
        // the warning back on.
        monitor.disable(true);
        Fixture.build(job, Result.SUCCESS, System.currentTimeMillis(), 1000);
        assertTrue(monitor.isActivated() && monitor.isEnabled() && monitor.isFailing());
        assertEquals("write to", monitor.getFailure());
        assertTrue(monitor.getError().contains("not a database"), monitor.getError());
        assertEquals("1 build was", monitor.getBuildsNotRecordedText());
        assertEquals(db.getPath(), monitor.getDatabasePath());
        assertThrows(StoreUnavailableException.class, store::getAllJobNames);
        // The failure text widens once a read has failed as well as a write.
        assertEquals("read or write to", monitor.getFailure());

        jenkins.actAs(Jenkins.READ);
        assertThrows(SecurityException.class, monitor::doClear);
        jenkins.actAs(Jenkins.ADMINISTER);
        monitor.doClear();
        // Clearing keeps the count of builds not recorded.
        assertEquals(1, monitor.getBuildsNotRecorded());

        // The damaged file is removed: the next write and read work again, without a restart.
        Files.delete(db.toPath());
        Fixture.build(job, Result.SUCCESS, System.currentTimeMillis(), 1000);
        store.getAllJobNames();
        assertFalse(monitor.isFailing());
        // Still shown after the store works again; only the next clear takes it down.
        assertTrue(monitor.isActivated());
        monitor.doClear();
        assertFalse(monitor.isActivated());
    }

    @Test
    void importOnLoadReconcilesBuildsNotRecorded(@TempDir File home) throws Exception {
        Jenkins jenkins = Fixture.plugin(new Jenkins(home));
        File db = MetricsStore.getInstance().getDatabaseFile();
        // No build has been recorded yet, so the directory may not exist when the file is written.
        Files.createDirectories(db.getParentFile().toPath());
        Files.writeString(db.toPath(), "not a database ".repeat(200));
        Fixture.build(new WorkflowJob("app"), Result.SUCCESS, System.currentTimeMillis(), 1000);
        assertEquals(1, Fixture.extension(DatabaseHealthMonitor.class).getBuildsNotRecorded());

        Files.delete(db.toPath());
        // The import records the build the failed write missed; the warning goes without a clear
        // and the job is now in the store.
        jenkins.loaded();
        assertFalse(Fixture.extension(DatabaseHealthMonitor.class).isActivated());
        assertEquals(1, MetricsStore.getInstance().getAllJobNames().size());
    }
}

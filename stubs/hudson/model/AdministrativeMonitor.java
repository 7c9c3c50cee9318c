/*
 * Stand-in for Jenkins core: a warning shown to administrators on Manage Jenkins while it is
 * activated and enabled.
 */
package hudson.model;

/** A warning for administrators. */
public abstract class AdministrativeMonitor {

    private boolean disabled;

    public abstract String getDisplayName();

    /** Whether there is something to warn about. */
    public abstract boolean isActivated();

    /** False once an administrator has disabled the monitor. */
    public boolean isEnabled() {
        return !disabled;
    }

    /** Disables or enables the monitor, as an administrator does on Manage Jenkins. */
    public void disable(boolean value) {
        disabled = value;
    }
}

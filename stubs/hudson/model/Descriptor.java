/*
 * Stand-in for Jenkins core: the singleton that describes one Describable class. Settings are
 * kept in memory only: load and save persist nothing.
 */
package hudson.model;

/** Describes the class {@link #clazz}. */
public abstract class Descriptor<T extends Describable<T>> {

    public final transient Class<? extends T> clazz;

    protected Descriptor(Class<? extends T> clazz) {
        this.clazz = clazz;
    }

    /** For a descriptor that describes itself, such as a global configuration. */
    @SuppressWarnings("unchecked")
    protected Descriptor() {
        this.clazz = (Class<? extends T>) getClass();
    }

    /** Loads the saved settings; nothing is saved here. */
    public void load() {
    }

    /** Saves the settings; kept in memory here. */
    public void save() {
    }
}

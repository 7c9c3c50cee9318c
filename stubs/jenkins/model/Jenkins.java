/*
 * Stand-in for Jenkins core: the running Jenkins. The host (the example, the tests) creates it on
 * a root folder, registers the extensions, creates jobs and says what the current user may do:
 * everything (the default, as the system), overall Read, or nothing, with some jobs hidden.
 */
package jenkins.model;

import hudson.ExtensionList;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.listeners.ItemListener;
import hudson.security.Permission;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The running Jenkins: its root folder, extensions, jobs and current user. */
public final class Jenkins {

    public static final Permission READ = new Permission("Overall/Read");
    public static final Permission ADMINISTER = new Permission("Overall/Administer");

    private static volatile Jenkins instance;

    private final File rootDir;
    private final List<Object> extensions = new ArrayList<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private Permission granted = ADMINISTER;
    private Set<String> hidden = Set.of();

    /** Host side: starts Jenkins on {@code rootDir}. */
    public Jenkins(File rootDir) {
        this.rootDir = rootDir;
        instance = this;
    }

    public static Jenkins get() {
        if (instance == null) {
            throw new IllegalStateException("Jenkins is not running");
        }
        return instance;
    }

    public static Jenkins getInstanceOrNull() {
        return instance;
    }

    public File getRootDir() {
        return rootDir;
    }

    /** Host side: registers an extension. */
    public void addExtension(Object extension) {
        extensions.add(extension);
    }

    /** Host side: Jenkins has loaded its jobs, so every ItemListener hears onLoaded. */
    public void loaded() {
        for (ItemListener l : getExtensionList(ItemListener.class)) {
            l.onLoaded();
        }
    }

    /**
     * Host side: what the current user may do: ADMINISTER (everything), READ, or null (nothing);
     * a user who is not an administrator cannot see the hidden jobs.
     */
    public void actAs(Permission granted, String... hiddenJobs) {
        this.granted = granted;
        this.hidden = Set.of(hiddenJobs);
    }

    public <T> ExtensionList<T> getExtensionList(Class<T> type) {
        ExtensionList<T> list = new ExtensionList<>();
        for (Object e : extensions) {
            if (type.isInstance(e)) {
                list.add(type.cast(e));
            }
        }
        return list;
    }

    public boolean hasPermission(Permission p) {
        return granted == ADMINISTER || (granted != null && p == granted);
    }

    /** Throws when the current user lacks {@code p}. */
    public void checkPermission(Permission p) {
        if (!hasPermission(p)) {
            throw new SecurityException("Access denied: missing the " + p.name + " permission");
        }
    }

    /** The item, or null when there is none or the current user may not read it. */
    public Item getItemByFullName(String fullName) {
        Item item = items.get(fullName);
        boolean readable = granted == ADMINISTER || (granted == READ && !hidden.contains(fullName));
        return readable ? item : null;
    }

    /** Every item of the type, in creation order. */
    public <T extends Item> List<T> getAllItems(Class<T> type) {
        List<T> all = new ArrayList<>();
        for (Item item : items.values()) {
            if (type.isInstance(item) && getItemByFullName(item.getFullName()) != null) {
                all.add(type.cast(item));
            }
        }
        return all;
    }

    /** The registered descriptor of {@code type}; throws when none is registered. */
    @SuppressWarnings("rawtypes")
    public Descriptor getDescriptorOrDie(Class<? extends Describable> type) {
        for (Descriptor d : getExtensionList(Descriptor.class)) {
            if (d.clazz == type) {
                return d;
            }
        }
        throw new IllegalStateException("No Descriptor for " + type.getName());
    }

    /** Used by the job stand-in as a job is created. */
    public void putItem(Item item) {
        items.put(item.getFullName(), item);
    }

    /** Used by the job stand-in as a job is deleted. */
    public void removeItem(Item item) {
        items.remove(item.getFullName());
    }
}

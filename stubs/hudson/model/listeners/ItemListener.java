/*
 * Stand-in for Jenkins core: told when Jenkins has loaded its jobs and when a job is deleted.
 */
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.model.Item;

/** Receives item events. */
public abstract class ItemListener {

    /** Called once Jenkins has loaded all its jobs. */
    public void onLoaded() {
    }

    /** Called after an item was deleted. */
    public void onDeleted(Item item) {
    }

    /** Tells every registered ItemListener that {@code item} was deleted. */
    public static void fireOnDeleted(Item item) {
        for (ItemListener l : ExtensionList.lookup(ItemListener.class)) {
            l.onDeleted(item);
        }
    }
}

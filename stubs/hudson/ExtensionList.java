/*
 * Stand-in for Jenkins core: the registered extensions of one type, in registration order.
 */
package hudson;

import java.util.ArrayList;

import jenkins.model.Jenkins;

/** The extensions of one type that the host registered. */
public class ExtensionList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /** The registered extensions that are instances of {@code type}. */
    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return Jenkins.get().getExtensionList(type);
    }
}

/*
 * Stand-in for Jenkins core: an object that Jenkins describes through a Descriptor.
 */
package hudson.model;

/** An object with a descriptor. */
public interface Describable<T extends Describable<T>> {

    Descriptor<T> getDescriptor();
}

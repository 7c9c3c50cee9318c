/*
 * Stand-in for Jenkins core: a set of global settings shown on the system configuration page.
 */
package jenkins.model;

import hudson.model.Describable;
import hudson.model.Descriptor;

/** Global settings, which describe themselves. */
public abstract class GlobalConfiguration extends Descriptor<GlobalConfiguration> implements Describable<GlobalConfiguration> {

    @Override
    public Descriptor<GlobalConfiguration> getDescriptor() {
        return this;
    }
}

/*
 * Stand-in for the variant plugin: an extension that Jenkins registers only when the plugins it
 * names are installed. Here the host registers it itself.
 */
package org.jenkinsci.plugins.variant;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An extension that needs other plugins. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionalExtension {

    /** The plugins that must be installed. */
    String[] requirePlugins() default {};
}

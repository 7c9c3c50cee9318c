/*
 * Stand-in for Jenkins core: marks a class Jenkins registers as an extension. Here the host
 * registers extensions itself through Jenkins.addExtension.
 */
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an extension. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
public @interface Extension {
}

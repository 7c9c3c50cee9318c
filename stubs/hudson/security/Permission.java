/*
 * Stand-in for Jenkins core: a permission, such as overall Read or Administer.
 */
package hudson.security;

/** A named permission. */
public final class Permission {

    public final String name;

    public Permission(String name) {
        this.name = name;
    }
}

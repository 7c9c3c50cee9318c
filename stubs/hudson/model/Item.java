/*
 * Stand-in for Jenkins core: a job or folder in Jenkins.
 */
package hudson.model;

/** An item, named by its full name such as "folder/app". */
public interface Item {

    String getFullName();
}

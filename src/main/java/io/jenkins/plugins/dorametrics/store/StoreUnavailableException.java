/*
 * Signals a database read failure with one fixed, user-facing message, so callers show an error
 * instead of an empty result.
 */
package io.jenkins.plugins.dorametrics.store;

/**
 * Thrown when the metrics database cannot be read, so that callers report an
 * error instead of an empty result.
 */
public final class StoreUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final String MESSAGE = "The DORA metrics database cannot be read right now. "
            + "An administrator can see why under Manage Jenkins.";

    public StoreUnavailableException(Throwable cause) {
        super(MESSAGE, cause);
    }

    /**
     * This form carries the same message without any cause, for callers that must not pass
     * database details on.
     */
    public StoreUnavailableException() {
        super(MESSAGE);
    }
}

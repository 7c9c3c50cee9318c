/*
 * A refused request parameter: the message says what is wrong and how to put it right, and the
 * parameter's name says which one.
 */
package io.jenkins.plugins.dorametrics.util;

/** A request parameter that cannot be used, named by {@link #getParameter()}. */
public class BadParameterException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    /** Longest value, in code points, shown back uncut. */
    private static final int MAX_SHOWN = 40;

    private final String parameter;

    public BadParameterException(String parameter, String message) {
        super(message);
        this.parameter = parameter;
    }

    /** The name of the parameter at fault. */
    public String getParameter() {
        return parameter;
    }

    /** The value in double quotes, cut with an ellipsis when long, for use in a message. */
    public static String shown(String value) {
        if (value.codePointCount(0, value.length()) > MAX_SHOWN) {
            value = value.substring(0, value.offsetByCodePoints(0, MAX_SHOWN)) + "\u2026";
        }
        return "\"" + value + "\"";
    }
}

/*
 * Stand-in for the mcp-server plugin: describes one argument of an MCP tool.
 */
package io.jenkins.plugins.mcp.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An MCP tool argument. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ToolParam {

    boolean required() default true;

    String description() default "";
}

/*
 * Stand-in for the mcp-server plugin: declares a method as an MCP tool.
 */
package io.jenkins.plugins.mcp.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An MCP tool: its name, description, permissions and hints. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Tool {

    String name() default "";

    String description() default "";

    String[] permissions() default {};

    Annotations annotations() default @Annotations;

    /** Hints to the MCP client. */
    @interface Annotations {

        String title() default "";

        boolean readOnlyHint() default false;

        boolean destructiveHint() default true;

        boolean idempotentHint() default false;

        boolean openWorldHint() default true;
    }
}

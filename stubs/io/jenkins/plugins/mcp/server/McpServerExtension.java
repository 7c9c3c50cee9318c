/*
 * Stand-in for the mcp-server plugin: marks a class whose @Tool methods the MCP server publishes.
 */
package io.jenkins.plugins.mcp.server;

/** A holder of MCP tools. */
public interface McpServerExtension {
}

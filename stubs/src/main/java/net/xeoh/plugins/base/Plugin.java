/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base;

/**
 * Marker for every plugin: the objects a PluginManager creates and hands out.
 */
public interface Plugin {
}

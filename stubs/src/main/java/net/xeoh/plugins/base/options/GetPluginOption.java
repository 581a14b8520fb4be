/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base.options;

/**
 * Optional argument of PluginManager.getPlugin. This replacement defines none.
 */
public interface GetPluginOption extends Option {
}

/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base.options.getplugin;

import net.xeoh.plugins.base.Plugin;

/**
 * Filter for PluginManagerUtil.getPlugins: returns true to keep a plugin.
 */
public interface PluginSelector<T extends Plugin> {
    public boolean selectPlugin(T plugin);
}

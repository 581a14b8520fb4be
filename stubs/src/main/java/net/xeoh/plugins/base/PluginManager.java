/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base;

import java.net.URI;

import net.xeoh.plugins.base.options.AddPluginsFromOption;
import net.xeoh.plugins.base.options.GetPluginOption;

/**
 * Loads plugins from jar files and hands them out by interface.
 */
public interface PluginManager extends Plugin {

    /**
     * Loads the jar at the given file URI in its own class loader and creates one instance of each
     * of its classes marked with @PluginImplementation. A URI already loaded is skipped.
     */
    public PluginManager addPluginsFrom(URI uri, AddPluginsFromOption... options);

    /**
     * The first loaded plugin that implements the given interface, or null.
     */
    public <P extends Plugin> P getPlugin(Class<P> plugin, GetPluginOption... options);
}

/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base.impl;

import net.xeoh.plugins.base.PluginManager;

/**
 * Creates plugin managers.
 */
public class PluginManagerFactory {

    private PluginManagerFactory() {
    }

    /**
     * A new, empty manager (it holds only the built-in PluginInformation).
     */
    public static PluginManager createPluginManager() {
        return new PluginManagerImpl();
    }
}

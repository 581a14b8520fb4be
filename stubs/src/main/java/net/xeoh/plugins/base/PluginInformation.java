/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base;

import java.util.Collection;

/**
 * Built-in plugin that tells facts about other plugins, got with
 * pluginManager.getPlugin(PluginInformation.class).
 */
public interface PluginInformation extends Plugin {

    public static enum Information {
        /** The @Version of the plugin's class, as a string. */
        VERSION
    }

    /**
     * The requested facts about the plugin; empty when the plugin does not declare them.
     */
    public Collection<String> getInformation(Information item, Plugin plugin);
}

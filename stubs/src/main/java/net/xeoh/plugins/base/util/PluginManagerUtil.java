/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base.util;

import java.util.ArrayList;
import java.util.Collection;

import net.xeoh.plugins.base.Plugin;
import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.impl.PluginManagerImpl;
import net.xeoh.plugins.base.options.getplugin.PluginSelector;

/**
 * Lists the plugins of a manager by interface.
 */
public class PluginManagerUtil {

    private final PluginManagerImpl pluginManager;

    /**
     * Takes a manager made by PluginManagerFactory.
     */
    public PluginManagerUtil(PluginManager pluginManager) {
        if (!(pluginManager instanceof PluginManagerImpl)) {
            throw new IllegalArgumentException("Not a manager made by PluginManagerFactory: " + pluginManager);
        }
        this.pluginManager = (PluginManagerImpl) pluginManager;
    }

    /**
     * Every loaded plugin that implements the given interface, in load order.
     */
    public <P extends Plugin> Collection<P> getPlugins(Class<P> plugin) {
        return getPlugins(plugin, null);
    }

    /**
     * Every loaded plugin that implements the given interface and that the selector keeps (all of
     * them when the selector is null), in load order.
     */
    public <P extends Plugin> Collection<P> getPlugins(Class<P> plugin, PluginSelector<P> selector) {
        Collection<P> result = new ArrayList<P>();
        for (Plugin p : pluginManager.getLoadedPlugins()) {
            if (plugin.isInstance(p)) {
                P candidate = plugin.cast(p);
                if (selector == null || selector.selectPlugin(candidate)) {
                    result.add(candidate);
                }
            }
        }
        return result;
    }
}

/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base.impl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.xeoh.plugins.base.Plugin;
import net.xeoh.plugins.base.PluginInformation;
import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;
import net.xeoh.plugins.base.options.AddPluginsFromOption;
import net.xeoh.plugins.base.options.GetPluginOption;

/**
 * Loads each jar in its own URLClassLoader whose parent is the program's class loader, so the
 * plugin classes see the program's classes and their resources come from their own jar. Keeps
 * the plugin instances in load order. All methods are synchronized: the program calls them from
 * worker threads and from the Swing thread.
 */
public class PluginManagerImpl implements PluginManager {

    private static final Logger logger = Logger.getLogger(PluginManagerImpl.class.getName());

    private final List<Plugin> plugins = new ArrayList<Plugin>();
    private final Set<URI> loadedJars = new HashSet<URI>();
    private final Set<Class<?>> instantiatedClasses = new HashSet<Class<?>>();

    PluginManagerImpl() {
        plugins.add(new Information());
    }

    public synchronized PluginManager addPluginsFrom(URI uri, AddPluginsFromOption... options) {
        URI jar = uri.normalize();
        if (loadedJars.contains(jar)) {
            return this;
        }
        List<String> classNames = new ArrayList<String>();
        URL jarUrl;
        try {
            File file = new File(jar);
            try (ZipFile zip = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class") && !name.endsWith("module-info.class") && !name.endsWith("package-info.class")) {
                        classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
            jarUrl = jar.toURL();
        } catch (IOException | IllegalArgumentException e) {
            // Not recorded as loaded, so a jar downloaded again to the same place can be retried.
            logger.log(Level.WARNING, "Cannot read plugin jar " + uri, e);
            return this;
        }
        loadedJars.add(jar);

        URLClassLoader loader = new URLClassLoader(new URL[] { jarUrl }, PluginManagerImpl.class.getClassLoader());
        for (String className : classNames) {
            Class<?> c;
            try {
                c = Class.forName(className, false, loader);
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Cannot load class " + className + " from " + uri, t);
                continue;
            }
            if (!c.isAnnotationPresent(PluginImplementation.class) || !Plugin.class.isAssignableFrom(c)
                    || c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
                continue;
            }
            if (!instantiatedClasses.add(c)) {
                continue;
            }
            if (c.getClassLoader() != loader) {
                logger.warning("Plugin class " + className + " of " + uri + " is also on the program's class path and is loaded from there");
            }
            try {
                plugins.add((Plugin) c.getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                instantiatedClasses.remove(c);
                logger.log(Level.WARNING, "Cannot create plugin " + className + " from " + uri, t);
            }
        }
        return this;
    }

    public synchronized <P extends Plugin> P getPlugin(Class<P> plugin, GetPluginOption... options) {
        for (Plugin p : plugins) {
            if (plugin.isInstance(p)) {
                return plugin.cast(p);
            }
        }
        return null;
    }

    /**
     * A copy of the plugins held, in load order (the built-in PluginInformation first).
     */
    public synchronized List<Plugin> getLoadedPlugins() {
        return new ArrayList<Plugin>(plugins);
    }

    /**
     * The built-in PluginInformation: reads the @Version of a plugin's class.
     */
    private static class Information implements PluginInformation {
        public Collection<String> getInformation(PluginInformation.Information item, Plugin plugin) {
            Collection<String> result = new ArrayList<String>();
            if (item == PluginInformation.Information.VERSION && plugin != null) {
                Version version = plugin.getClass().getAnnotation(Version.class);
                if (version != null) {
                    result.add(String.valueOf(version.version()));
                }
            }
            return result;
        }
    }
}

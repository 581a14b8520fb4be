/*
 * Copies plugin JARs and their ".jar.ver" version marker files from a packaged source directory
 * into a plugin directory, reads and writes those markers, and hands JARs to the application's
 * plugin manager. A marker sits next to its JAR, named after it with ".ver" appended, and holds
 * one integer line; -1 stands for a missing or unreadable version. upgradePackagedPlugins copies a
 * JAR and its marker only when the source marker is newer or absent at the destination. To load
 * plugins, call collectPluginJARs on each directory to fill one name-keyed map, then
 * loadCollectedPlugins, after which listLoadedPluginsToLog can report what the manager holds.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import net.xeoh.plugins.base.Plugin;
import net.xeoh.plugins.base.PluginInformation;
import net.xeoh.plugins.base.PluginManager;
import net.xeoh.plugins.base.options.AddPluginsFromOption;
import net.xeoh.plugins.base.options.GetPluginOption;

public class PluginUtils {

    /**
     * Copies every JAR and marker and schedules the packaged copies for deletion when the JVM
     * exits.
     */
    public static void installPackagedPlugins(File pluginsSrcDir, File pluginsDestDir) {
        copyPackagedPlugins(pluginsSrcDir, pluginsDestDir, true);
    }

    public static void copyPackagedPlugins(File pluginsSrcDir, File pluginsDestDir, boolean deleteAfter) {

        // pluginsSrcDir must be an existing directory: listFiles returns null otherwise, and the
        // loop below would fail on it.
        File[] files = pluginsSrcDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar")  ||  name.endsWith(".jar.ver");
            }});

        for (File file : files) {
            File destFile = new File(pluginsDestDir, file.getName());
            // Runs once per file but is a no-op after the first call, so the destination is
            // created only when there is something to copy.
            pluginsDestDir.mkdirs();

            try {
                Utilities.print("    Moving '" + file.getAbsolutePath() + "' to '" + destFile.getAbsolutePath());
                Utilities.copyFile(file, destFile);
                if (deleteAfter) {
                    // The source is removed only at normal JVM exit, so it stays in place for the
                    // rest of the session; a failed copy is logged and the loop moves on to the
                    // next file.
                    file.deleteOnExit();
                }
            }
            catch (Exception e) {
                Utilities.printStack(e, "Error moving '" + file + "' to '" + destFile);
            }

        }

    }

    public static void upgradePackagedPlugins(File pluginsSrcDir, File pluginsDestDir, boolean deleteAfter) {

        // Only marker files drive the upgrade, so a packaged JAR without a ".jar.ver" sibling is
        // never copied here.
        File[] srcVersionFiles = pluginsSrcDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar.ver");
            }});

        File[] destVersionFiles = pluginsDestDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar.ver");
            }});

        // A missing destination directory lists as null and is treated as empty, so every source
        // plugin counts as new.
        if (destVersionFiles == null) {
            destVersionFiles = new File[0];
        }

        ArrayList<File> pluginsToInstall = new ArrayList<File>();

        for (File srcVersionFile : srcVersionFiles) {
            // Try to find the corresponding destination file
            boolean foundOnDest = false;
            for (File destVersionFile : destVersionFiles) {
                if (srcVersionFile.getName().equals(destVersionFile.getName())) {
                    foundOnDest = true;

                    // An unreadable marker reads as -1, so any valid source version replaces it;
                    // e.g. source 3 against destination 2 is copied, while 2 against 2 is skipped.
                    int srcVersionNumber = readVersionFromFile(srcVersionFile);
                    int destVersionNumber = readVersionFromFile(destVersionFile);
                    if (srcVersionNumber > destVersionNumber) {
                        // The source file is newer than the destination file,
                        // load the file as installable
                        pluginsToInstall.add(srcVersionFile);
                        // Strips the four characters ".ver" to reach the JAR beside the marker,
                        // e.g. "a.jar.ver" gives "a.jar"; the marker is queued before its JAR.
                        String jarVersionFilename = srcVersionFile.getAbsolutePath();
                        pluginsToInstall.add(new File(jarVersionFilename.substring(0, jarVersionFilename.length() - 4)));
                    }
                    // Names are unique within one directory, so the first match is the only one.
                    break;
                }
            } // for

            if (!foundOnDest) {
                // The plugin isn't on the destination yet,
                // load the file as installable
                pluginsToInstall.add(srcVersionFile);
                String jarVersionFilename = srcVersionFile.getAbsolutePath();
                pluginsToInstall.add(new File(jarVersionFilename.substring(0, jarVersionFilename.length() - 4)));
            }

        } // for 

        // Same copy-and-delete-on-exit step as copyPackagedPlugins, applied to the queued marker
        // and JAR pairs.
        for (File file : pluginsToInstall) {
            File destFile = new File(pluginsDestDir, file.getName());
            pluginsDestDir.mkdirs();

            try {
                Utilities.print("    Moving '" + file.getAbsolutePath() + "' to '" + destFile.getAbsolutePath());
                Utilities.copyFile(file, destFile);
                if (deleteAfter) {
                    file.deleteOnExit();
                }
            }
            catch (Exception e) {
                Utilities.printStack(e, "Error moving '" + file + "' to '" + destFile);
            }

        }

    }

    public static int readVersionFromMarkerFile(File jarFile) {
        // The marker is a sibling of the JAR, e.g. "lib/x.jar" is read from "lib/x.jar.ver".
        File versionFile = new File(jarFile.getParentFile(), jarFile.getName() + ".ver");
        return readVersionFromFile(versionFile);
    }

    /**
     * Reads only the first line and parses it as an int with no trimming, so "3" gives 3 while "3
     * " or an empty file gives -1; a missing file is logged and also gives -1.
     */
    public static int readVersionFromFile(File versionFile) {
        try {
            BufferedReader input = new BufferedReader(new FileReader(versionFile));
            String versionLine;
            try {
                versionLine = input.readLine();
            }
            finally {
                // Closing in finally releases the reader even when readLine throws.
                input.close();
            }
            if (versionLine == null) {
                return -1;
            }
            try {
                return Integer.parseInt(versionLine);
            }
            catch (Exception e) {
                Utilities.printStack(e);
                return -1; // Not a correct version format
            }
        }
        catch (Exception e) {
            Utilities.print("Error reading version from version marker file for plugin '" + versionFile.getAbsolutePath() + " EXCEPTION: " + e);
            return -1;
        }
    }

    /**
     * Overwrites the marker with the bare number and no newline, and returns 1 whether or not the
     * write succeeded; a failure is only logged.
     */
    public static int writeVersionToMarkerFile(File jarFile, int version) {
        try {
            File versionFile = new File(jarFile.getParentFile(), jarFile.getName() + ".ver");
            FileWriter fw = new FileWriter(versionFile);
            PrintWriter out = new PrintWriter(fw);
            out.print(version);
            out.close();
        }
        catch (Exception e) {
            Utilities.print("Error writing version from version marker file for plugin '" + jarFile.getAbsolutePath() + " EXCEPTION: " + e);
        }
        return 1;
    }

    public static void listLoadedPluginsToLog() {

        // Obtain all builder plugins, sorted by name
        Collection<BuilderPlugin> builderPlugins = Application.listPluginsSorted(BuilderPlugin.class, new Comparator<BuilderPlugin>() {
            // Orders builder plugins by name so the log lists them alphabetically.
            public int compare(BuilderPlugin o1, BuilderPlugin o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        for (BuilderPlugin plugin : builderPlugins) {
            StringBuilder superClasses = new StringBuilder();
            Class clazz = plugin.getClass();
            // Walks the class chain up to Object, producing e.g. "MyBuilder > BaseBuilder >
            // Object".
            while (clazz != null) {
                superClasses.append(clazz.getSimpleName());
                clazz = clazz.getSuperclass();
                if (clazz != null) {
                    superClasses.append(" > ");
                }
            }

            // The code source location is the JAR or class folder the plugin class was loaded
            // from.
            URL pluginLocation = plugin.getClass().getProtectionDomain().getCodeSource().getLocation();
            String pluginPath = pluginLocation.getPath();

            Utilities.print(String.format("Loaded plugin: '%s' (@Version=%s)(inheritance: %s) from location: '%s'", plugin.getName(), getPluginVersion(plugin), superClasses.toString(), pluginPath));
        }

    }

    /**
     * Asks the manager's PluginInformation plugin for the VERSION entries of this plugin and
     * returns the first one, or null when there are none.
     */
    public static String getPluginVersion(Plugin plugin) {

        PluginManager pm = Application.getPluginManager();

        PluginInformation info = pm.getPlugin(PluginInformation.class);

        Collection<String> information = info.getInformation(PluginInformation.Information.VERSION, plugin);

        if (information.size() > 0) {
            return information.iterator().next();
        }
        else {
            return null;
        }
    }

    public static void collectPluginJARs(File path, Map<String, File> pluginFiles) {
        // Scans only the direct children of path ending in ".jar"; path must be an existing
        // directory.
        for (File file : path.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith(".jar");
            }
        })) {
            // The map is keyed by file name alone, so same-named JARs from different directories
            // collide; the later-modified one wins and a tie keeps the one already collected.
            File pf = pluginFiles.get(file.getName());
            if (pf != null) {
                // File already exists in the collected jar files. Take the most recent one.
                Utilities.print("Warning, duplicate plugin JAR found: " + pf.getPath() + " AND " + file.getPath());
                if (file.lastModified() > pf.lastModified()) {
                    pluginFiles.put(file.getName(), file);
                    Utilities.print("    using: " + file.getPath());
                }
                else {
                    Utilities.print("    using: " + pf.getPath());
                }
            }
            else {
                // File doesn't exist in the collected jar files. Add it to the collection.
                pluginFiles.put(file.getName(), file);
            }
        }
    }

    public static void loadCollectedPlugins(Map<String, File> pluginFiles) {
        PluginManager pluginManager = Application.getPluginManager();
        for (File file : pluginFiles.values()) {
            // The marker version is only logged here; -1 means the JAR has no readable marker.
            int version = readVersionFromMarkerFile(file);
            Utilities.print(String.format("Adding plugins from JAR (.ver=%d): %s", version, file.getAbsolutePath()));
            pluginManager.addPluginsFrom(file.toURI());
        }
    }

}

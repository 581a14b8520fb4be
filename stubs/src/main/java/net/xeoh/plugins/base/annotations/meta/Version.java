/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base.annotations.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The version of a plugin class, reported by PluginInformation.Information.VERSION.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Version {
    int version();
}

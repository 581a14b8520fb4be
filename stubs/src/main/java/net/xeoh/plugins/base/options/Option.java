/*
 * Small working replacement for the JSPF plugin framework (net.xeoh.plugins), written from this
 * project's callers: only the members the program and its plugins use.
 */
package net.xeoh.plugins.base.options;

import java.io.Serializable;

/**
 * Base type of the optional arguments of the PluginManager methods.
 */
public interface Option extends Serializable {
}

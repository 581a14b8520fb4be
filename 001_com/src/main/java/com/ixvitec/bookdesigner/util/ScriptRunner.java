/*
 * Compiles Groovy scripts named scriptName.groovy from a GroovyScripts folder next to the jar or
 * class folder this class was loaded from. Each call creates a fresh GroovyClassLoader parented to
 * this class's loader and parses the file again, so edits to a script take effect on the next
 * call. run instantiates the script and invokes its run method with the given arguments; load
 * returns the instance for the caller to drive.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.util.Log;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class ScriptRunner {
	private static Logger logger = Log.getLogger();

	@SuppressWarnings("unchecked")
	public static Object run(String scriptName, Object... args) {
		
		ClassLoader parent = ScriptRunner.class.getClassLoader();
	    GroovyClassLoader loader = new GroovyClassLoader(parent);
    
	    try {
			// scripts are read from the GroovyScripts folder next to the code location
			File outFolder = new File(ScriptRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile();
			File groovyScriptsFolder = new File(outFolder, "GroovyScripts");
			Class groovyClass = loader.parseClass(new File(groovyScriptsFolder, scriptName+".groovy"));
	    	
			GroovyObject o = (GroovyObject) groovyClass.newInstance();
			// The method named run is dispatched dynamically with the varargs array as its
			// arguments.
			return o.invokeMethod("run", args);
		} catch (IOException e) {
			logger.error("",e);
		} catch (InstantiationException e) {
			logger.error("",e);
		} catch (IllegalAccessException e) {
			logger.error("",e);
		} catch (URISyntaxException e) {
			logger.error("", e);
		}
		// Boolean false is returned after any of the caught exceptions; exceptions of other types
		// are not caught here and reach the caller.
		return false;
	}

	public static GroovyObject load(String scriptName) {
		
		ClassLoader parent = ScriptRunner.class.getClassLoader();
		GroovyClassLoader loader = new GroovyClassLoader(parent);
		
		try {
			File outFolder = new File(ScriptRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile();
			File groovyScriptsFolder = new File(outFolder, "GroovyScripts");
			Class groovyClass = loader.parseClass(new File(groovyScriptsFolder, scriptName+".groovy"));
	    	
			return (GroovyObject) groovyClass.newInstance();
		} catch (IOException e) {
			logger.error("",e);
		} catch (InstantiationException e) {
			logger.error("",e);
		} catch (IllegalAccessException e) {
			logger.error("",e);
		} catch (URISyntaxException e) {
			logger.error("", e);
		}
		// Null tells the caller the script could not be read or instantiated.
		return null;
	}

}

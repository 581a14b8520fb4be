package com.ixvitec.bookdesigner.util;

import com.ixvitec.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Reads entries of a jar (the program's resources.jar). Created while Application initializes,
 * so a missing or unreadable jar is only logged: every lookup then returns null.
 */
public class JarResources {

	private static Logger logger = Log.getLogger();

	private final String jarPath;

	/**
	 * Null when the jar could not be opened.
	 */
	private ZipFile jar;

	public JarResources(String jarPath) {
		this.jarPath = jarPath;
		File file = new File(jarPath);
		if (!file.isFile()) {
			logger.warn("Resources jar not found: " + jarPath);
			return;
		}
		try {
			jar = new ZipFile(file);
		} catch (IOException e) {
			logger.error("Cannot open resources jar " + jarPath + ": " + e);
		}
	}

	/**
	 * The bytes of the entry, or null when the jar or the entry is missing.
	 */
	public byte[] getResource(String name) {
		try (InputStream in = openEntry(name)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			logger.error("Cannot read " + name + " from " + jarPath + ": " + e);
			return null;
		}
	}

	/**
	 * A stream on the entry, or null when the jar or the entry is missing.
	 */
	public InputStream getResourceStream(String name) {
		byte[] data = getResource(name);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	private InputStream openEntry(String name) throws IOException {
		if (jar == null || name == null)
			return null;
		// entry names never start with a slash
		while (name.startsWith("/"))
			name = name.substring(1);
		ZipEntry entry = jar.getEntry(name);
		if (entry == null || entry.isDirectory())
			return null;
		return jar.getInputStream(entry);
	}
}

package com.ixvitec.bookdesigner.plugins;

import java.awt.image.BufferedImage;
import java.io.File;

import net.xeoh.plugins.base.Plugin;
import net.xeoh.plugins.base.annotations.Capabilities;

public interface BuilderPlugin extends Plugin {
	/**
	 * @return the class of the Buildable this will build
	 */
	public Class<? extends Buildable> getBuildableClass();

	/**
	 * The name under which the Buildable is serialized.
	 * 
	 * @return
	 */
	public String getSerializationName();

	/**
	 * Get an instance of a Buildable from this builder
	 *
	 * NOTE: This method WILL set builder and call init!
	 * 
	 * @param initData	(optional)
	 * @return
	 */
	public Buildable build(String initData);
	
	/**
	 * The default implementation returns null if the code-source location is not a valid URI.
	 */
	public File getContainingJarFile();

	public BufferedImage getThumbnail();

	/**
	 * Exposes the categories as capabilities to the plugin framework. The result may be null.
	 */
	@Capabilities
	public String[] categories();

	public boolean hasCategory(String category);
}

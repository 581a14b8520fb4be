package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public abstract class Buildable {
	/**
	 * Kept out of the JSON so the serialized init data holds only the plugin's own fields, not its
	 * builder.
	 */
	@JsonSerializer.Exclude
	BuilderPluginImpl builtBy;

	/**
	 * @return the builderSerializationName
	 */
	public String getBuilderSerializationName() {
		// This is the fallback when the object was not made by build(), since only setBuiltBy
		// assigns the builder.
		if (builtBy != null)
			return builtBy.getSerializationName();
		else
			return "UNKNOWN_BUILDER_" + getClass().getName();
	}

	/**
	 * Turn this into json.
	 * 
	 * @return the json, or null if it is empty
	 */
	public String getInitData() {
		String j = JsonSerializer.toJSON(this, false);
		// "{}" means no serialized fields, so null is returned and build(null) takes the
		// plain-constructor path instead of parsing JSON.
		return j.equals("{}") ? null : j;
	}

	/**
	 * This is a place for plugins to put their initialization
	 * once the plugin has been built.
	 * The default implementation does NOTHING.
	 */
	public void init() {}
	
	/**
	 * This is a place for plugins to put their initialization
	 * once the plugin has been built.
	 * The default implementation does NOTHING.
	 */
	public void init(Object... args) {}

	/**
	 * @return the builder
	 */
	public BuilderPluginImpl getBuiltBy() {
		return builtBy;
	}

	/**
	 * @param builder
	 *            the builder to set
	 */
	protected void setBuiltBy(BuilderPluginImpl builder) {
		builtBy = builder;
	}

	public static abstract class BuilderPluginImpl implements BuilderPlugin {
		private static final Logger logger = Log.getLogger();
		private String cachedSerializationName = null;

		@Override
		public BufferedImage getThumbnail() {
			return null;
		}

		@Override
		public String[] categories() {
			return null;
		}

		@Override
		public boolean hasCategory(String category) {
			String[] categories = categories();
			if (categories != null) {
				for (String cat : categories) {
					if (cat != null && category != null && cat.equals(category))
						return true;
				}
			}

			return false;
		}

		@Override
		public String getSerializationName() {
			if (cachedSerializationName == null) {
				String name = getBuildableClass().getCanonicalName();
				// The name is the last package segment of the buildable class, e.g. a.b.frame.Impl
				// gives a.b.frame and then frame. The class must sit inside a package.
				name = name.substring(0, name.lastIndexOf("."));
				name = name.substring(name.lastIndexOf(".") + 1);
				cachedSerializationName = name;
			}
			return cachedSerializationName;
		}

		@Override
		public Buildable build(String initData) {
			if (initData == null) {
				try {
					// This needs an accessible no-argument constructor. On failure it is logged
					// and null is returned.
					Buildable buildable = getBuildableClass().newInstance();
					// The builder is set before init() so that init can already use getBuiltBy().
					buildable.setBuiltBy(this);
					buildable.init();
					return buildable;
				} catch (InstantiationException e) {
					logger.error("InstantiationException", e);
				} catch (IllegalAccessException e) {
					logger.error("IllegalAccessException", e);
				}
				return null;

			} else {
				// If parsing yields null, neither the builder nor init is applied and null is
				// returned.
				Buildable buildable = JsonSerializer.fromJSON(initData, getBuildableClass());
				if (buildable != null) {
					buildable.setBuiltBy(this);
					buildable.init();
				}
				return buildable;
			}
		}

		@Override
		public File getContainingJarFile(){
			try {
				// getClass() is the concrete plugin subclass, so this gives the jar or directory
				// that subclass was loaded from.
				return new File(getClass().getProtectionDomain().getCodeSource().getLocation()
						.toURI().getPath());
			} catch (URISyntaxException e) {
				Utilities.printStack(e);
			}
			return null;
		}
	}
}

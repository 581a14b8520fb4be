/*
 * Holds application settings in one static Properties object loaded from a classpath resource.
 * load fills it through init, then checks every public field of a given key class that carries the
 * ConfigKey annotation. A missing optional key gets its default, a missing mandatory one marks the
 * load fatal, and a sorted report is kept. initLog later writes that report and the fatal flag to
 * the log. The getters load ConfigKeys from a fixed resource on first use, and shutdown clears the
 * properties so the next access reloads them.
 */
package com.ixvitec.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Config
{
	/**
	 * Null means not yet loaded; get and set start a load while it is null.
	 */
	private static Properties config = null;

	@ConfigKey
	public static final String APPLICATION_NAME = "application.name";
	@ConfigKey
	public static final String LOG4J_CONFILEFILE_PATH = "log4j.configfile.path";
	@ConfigKey(defaultValue = "logfile.log")
	public static final String LOGFILE_PATH = "logfile.path";
	@ConfigKey(defaultValue = "logfile.debug.log")
	public static final String LOGFILE_DEBUG_PATH = "logfile.debug.path";
	@ConfigKey(defaultValue = "logfile.xml")
	public static final String LOGFILE_XML_PATH = "logfile.xml.path";
	@ConfigKey(defaultValue = "db", mandatory = false)
	public static final String DATABASE_NAME = "database.name";
	@ConfigKey(defaultValue = "settings.json", mandatory = false)
	public static final String SETTINGS_FILENAME = "settings.filename";

	/**
	 * Report text and fatal flag are static state written by load and read by initLog.
	 */
	private static String configListString;
	private static boolean fatal;

	/**
	 * Does nothing once the properties exist. The Properties object is created before the resource
	 * is looked up, so a missing resource or a read error still leaves config non-null and empty.
	 */
	private static void init(String configPropertiesFilePath)
	{
		if (config == null)
		{
			config = new Properties();

			// load configurations from the classpath resource
			URL configFileURL = getConfigFileURL(configPropertiesFilePath);

			if (configFileURL != null)
			{
				System.out.println("Loading config file: " + configFileURL);
				// getResource and getResourceAsStream resolve the same path, so the stream matches
				// the URL found above. try-with-resources closes it.
				try (InputStream stream = getConfigFileAsStream(configPropertiesFilePath))
				{
					config.load(stream);
				}
				catch (IOException e)
				{
					System.err.println("Error loading config file: " + e);
				}
			}
			else
			{
				System.err.println("No config file defined.");
			}
		}
	}

	/**
	 * Log shutdown runs only while a configuration is loaded. Clearing config makes the next get
	 * reload from the resource.
	 */
	public static void shutdown()
	{
		if (config != null)
		{
			Log.shutdown();
			System.out.println("Config.shutdown");
			config = null;
		}
	}

	public static boolean isValid()
	{
		return (config != null);
	}

	/**
	 * Returns null for a key that is neither in the file nor given a default by load.
	 */
	public static String get( String key )
	{
		if ( config == null )
		{
			load( ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties" );
		}
		return config.getProperty( key );
	}

	/**
	 * A missing key reaches parseInt as null and throws NumberFormatException.
	 */
	public static int getInt( String key )
	{
		return Integer.parseInt( get(key) );
	}

	public static float getFloat( String key)
	{
		return Float.parseFloat(get(key));
	}

	/**
	 * Splits on commas and trims each part, so "1, 5, 15" becomes {1, 5, 15}. A missing key makes
	 * split throw NullPointerException, and an empty part fails parseInt.
	 */
	public static int[] getIntArray( String key )
	{
		String listString = get(key);
		String[] values = listString.split(",");

		int[] numbers = new int[values.length];

		for ( int i = 0; i < numbers.length; i++ )
		{
			numbers[i] = Integer.parseInt(values[i].trim() );
		}

		return numbers;
	}

	/**
	 * Only "true", in any letter case, gives true; a missing key gives false.
	 */
	public static boolean getBool( String key )
	{
		return Boolean.valueOf( get(key));
	}

	public static void set( String key, String value )
	{
		if ( config == null )
		{
			load( ConfigKeys.class, "/com/ixvitec/bookdesigner/config.properties" );
		}
		config.setProperty( key, value );
	}

	/**
	 * Returns false if any mandatory key is absent. init builds the properties only once, so a
	 * second load with another path reuses the file already loaded and only rechecks the keys.
	 */
	public static boolean load(Class<?> configKeysClass, String configPropertiesFilePath)
	{
		boolean result = true;
		final StringBuilder sb = new StringBuilder();
		fatal = false;
		init(configPropertiesFilePath);

		if (!isValid())
		{
			String message = String.format("The configuration file is missing: '%s'\n", configPropertiesFilePath);
			sb.append(message);

			return false;
		}

		sb.append("IxviTec configuration file properties:\n");

		// For each public field of the given keys class, load configuration property if available
		Field[] fields = configKeysClass.getFields();
		// Sorting by the key strings, ignoring case, makes the report alphabetical. Each field's
		// value is cast to String here.
		Arrays.sort(fields, new Comparator<Field>()
		{
			@Override
			public int compare(Field o1, Field o2)
			{
				try
				{
					final String key1 = (String)o1.get(null);
					final String key2 = (String)o2.get(null);
					return key1.compareToIgnoreCase(key2);
				}
				catch (final IllegalAccessException e)
				{
					return 0;
				}
			}
		});

		for (Field f : fields)
		{
			// if this field is not annotated as a config key, ignore it.
			ConfigKey annotation = f.getAnnotation(ConfigKey.class);
			if (annotation == null)
				continue;

			boolean mandatory = annotation.mandatory();

			try
			{
				String key = (String) f.get(null);
				// config is already set at this point, so Config.get does not start a nested load.
				if (Config.get(key) == null)
				{
					if (mandatory)
					{
						String message = String.format("    %s <=== missing MANDATORY key entry!!!\n", key);
						sb.append(message);
						fatal = true;
						result = false;
					}
					else
					{
						// An optional key without a default stays unset, so get keeps returning
						// null for it.
						if (!annotation.defaultValue().equals(""))
						{
							config.setProperty(key, annotation.defaultValue());
							String message = String.format("    %s <--- missing optional key entry. Using default value: '%s'\n", key, annotation.defaultValue());
							sb.append(message);
						}
						else
						{
							String message = String.format("    %s <--- optional key entry missing default value. Leaving with empty \"\" value.\n", key);
							sb.append(message);
						}
					}
				}
				else
				{
					sb.append("    ").append(key).append(" = ").append(config.getProperty(key)).append("\n");
				}
			}
			catch (IllegalAccessException e)
			{
				assert false; // This should never happen because we can only parse public fields
			}
		}

		sb.append("----------------------------------------------------------\n");

		configListString = sb.toString();

		if (fatal)
		{
			System.out.println(configListString);
		}

		return result;
	}

	/**
	 * Writes the report only when a log directory is given. After a fatal load it becomes one
	 * fatal entry; otherwise each line becomes a separate info entry.
	 */
	public static void initLog(String logFileDir)
	{
		Log.init(logFileDir);

		// print the configuration onto the log, as fatal on a missing mandatory key
		if (logFileDir != null)
		{
			Logger logger = Log.getLogger();

			if (fatal)
			{
				logger.fatal(configListString);
			}
			else
			{
				String[] lines = configListString.split("\n");
				for (String line : lines)
				{
					logger.info(line);
				}
			}
		}
	}

	/**
	 * A path starting with a slash resolves from the classpath root, like the fixed path used by
	 * get.
	 */
	private static URL getConfigFileURL(String configPropertiesFilePath)
	{
		return Config.class.getResource(configPropertiesFilePath);
	}

	private static InputStream getConfigFileAsStream(String configPropertiesFilePath)
	{
		return Config.class.getResourceAsStream(configPropertiesFilePath);
	}

	/**
	 * Retained at runtime so load can read it by reflection. With no arguments, a key is optional
	 * and has no default.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ConfigKey
	{
		boolean mandatory() default false;

		String defaultValue() default "";
	}
}

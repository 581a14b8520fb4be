/*
 * Configures log4j once per process and hands out loggers named after the calling class. init
 * either loads a properties resource named in Config, setting file-path system properties first
 * and then redirecting System.out and System.err into the log, or falls back to log4j's basic
 * console setup. shutdown undoes that and clears the configured flag so init can run again. The
 * build-stamp helpers format a file's modification time, and push/pop manage the per-thread NDC.
 */
package com.ixvitec.util;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;

public class Log
{
	// -------------------------------------------------------------------------------------------------
	// Static Members
	// -------------------------------------------------------------------------------------------------

	private static StdOutErrLog stdOutErrLog = null;
	private static boolean configured = false;
	/**
	 * Set only while init runs, so a nested init call on the same thread, which the reentrant
	 * monitor would let through, does nothing.
	 */
	private static boolean configuring = false;

	// -------------------------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------------------------

	public synchronized static void init(String logFileBaseDir)
	{
		// A null base directory becomes "", so configured paths are then used unchanged.
		if (logFileBaseDir == null)
			logFileBaseDir = "";

		if (!configured && !configuring)
		{
			configuring = true;

			if (Config.isValid())
			{
				System.out.println("Initializing log4j from config file.");

				// FOLDERPATH
				if (Config.get("logfile.path") != null)
					System.setProperty("LOG_FILE_PATH", logFileBaseDir + Config.get("logfile.path"));
				// These system properties are set before the configure call below, so
				// PropertyConfigurator's ${...} substitution can use them; for example, base
				// "/srv/" with logfile.path "logs/app.log" gives "/srv/logs/app.log".
				if (Config.get("logfile.debug.path") != null)
					System.setProperty("LOG_FILE_DEBUG_PATH", logFileBaseDir + Config.get("logfile.debug.path"));

				// Load the log4j configuration file.
				String log4jConfigFilePath = Config.get("log4j.configfile.path");

				if (log4jConfigFilePath != null && !log4jConfigFilePath.equals(""))
				{
					System.out.println("Loading log4j config file: " + log4jConfigFilePath);
					// Class.getResource resolves a path without a leading "/" relative to this
					// class's package.
					URL log4jpropertiesURL = Log.class.getResource(Config.get("log4j.configfile.path"));

					PropertyConfigurator.configure(log4jpropertiesURL);

					// Created after log4j is configured, so redirected console text reaches the
					// configured appenders; the constructor swaps System.out and System.err.
					stdOutErrLog = new StdOutErrLog();

					configured = true;

					Logger logger = getLogger();
					logger.info("Bound stdout and stderr to log4j and loaded config file: " + log4jpropertiesURL);
					logger.info("----------------------------------------------------------");
				}
			}

			// Reached when Config is not valid or names no config file; stdout is not redirected
			// on this path, so stdOutErrLog stays null.
			if (!configured)
			{
				System.out.println("Initializing log4j with default values.");
				BasicConfigurator.configure();

				Logger logger = getLogger();
				logger.info("No log4j config file defined. Using default settings.");

				configured = true;
			}

			// Cleared on every path through the block, including after the default setup.
			configuring = false;
		}

	}

	/*
	 * Uses the last modified time of the class resource as the build date.
	 */
	public static String getBuiltOnDateString(Class<?> clazz, String className)
	{
		// Uses the connection's last-modified time for the class resource; for "Foo.class" the
		// result reads "'Foo' built on : " plus the time. Any exception, such as a missing
		// resource or a name without a dot, leaves the default text.
		String builtOnString = "No Build date info available...";

		try
		{
			java.net.URLConnection c = clazz.getResource(className).openConnection();
			Date buildDate = new Date(c.getLastModified());
			c.getInputStream().close();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");

			if (buildDate != null)
			{
				builtOnString = String.format("'%s' built on : %s", className.substring(0, className.indexOf(".")), format.format(buildDate));
			}
		}
		catch (final Exception e)
		{
		}

		return builtOnString;
	}

	public static String getBuiltOnDateStringForClassInJAR(Class<?> clazz, String className)
	{
		String builtOnString = "No Build date info available...";

		try
		{
			// The code source location is the JAR or classes directory the class was loaded from,
			// so its file time is reported.
			ProtectionDomain pd = clazz.getProtectionDomain();
			CodeSource codeSource = pd.getCodeSource();
			if (codeSource != null)
			{
				URL location = codeSource.getLocation();
				File f = new File(location.toURI());
				Date buildDate = new Date(f.lastModified());
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");

				if (buildDate != null)
				{
					builtOnString = String.format("'%s' built on : %s", className.substring(0, className.indexOf(".")), format.format(buildDate));
				}
			}
		}
		catch (final Exception e)
		{
		}

		return builtOnString;
	}

	public static String getBuiltOnDateStringForAxisWebService(String className, String serviceFileName)
	{
		String builtOnString = "No Build date info available...";

		try
		{
			// Three service directories are tried in order and the first that exists wins; if none
			// does, the default text is returned.
			File f = new File("/opt/tomcat7/webapps/axis2/WEB-INF/services/" + serviceFileName);
			if (!f.exists())
				f = new File("/opt/tomcat6/webapps/axis2/WEB-INF/services/" + serviceFileName);
			if (!f.exists())
				f = new File("/opt/Tomcat/Home/webapps/axis2/WEB-INF/services/" + serviceFileName);
			if (f.exists())
			{
				Date buildDate = new Date(f.lastModified());
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS z");
				builtOnString = String.format("'%s' built on : %s", className.substring(0, className.indexOf(".")), format.format(buildDate));
			}
		}
		catch (final Exception e)
		{
		}

		return builtOnString;
	}

	/**
	 * Renders stdout and stderr text into the log.
	 * 
	 */
	private static class StdOutErrLog
	{
		/**
		 * getLogger names this logger after its caller, which here is the nested class's static
		 * initializer.
		 */
		private static final org.apache.log4j.Logger logger = com.ixvitec.util.Log.getLogger();

		// ---------------------------------------------------------------------------------------------
		// Members
		// ---------------------------------------------------------------------------------------------
		private PrintStream oldOut;
		private PrintStream oldErr;

		// ---------------------------------------------------------------------------------------------
		// Constructor/Destructor
		// ---------------------------------------------------------------------------------------------

		/**
		 * Constructor
		 */
		public StdOutErrLog()
		{
			oldOut = System.out;
			oldErr = System.err;
			System.setOut(createLoggingProxyDebug());
			System.setErr(createLoggingProxyError());
		}

		// ---------------------------------------------------------------------------------------------
		// Methods 
		// ---------------------------------------------------------------------------------------------
		public PrintStream createLoggingProxyDebug()
		{
			// Only print(String) is overridden to send text to the logger at debug level; bytes
			// reaching the stream any other way are discarded by the empty write.
			return new PrintStream(new OutputStream()
			{
				public void write(int b)
				{
				}
			})
			{
				public void print(String string)
				{
					logger.debug(string);
				}
			};
		}

		public PrintStream createLoggingProxyError()
		{
			return new PrintStream(new OutputStream()
			{
				public void write(int b)
				{
				}
			})
			{
				public void print(String string)
				{
					logger.error(string);
				}
			};
		}

		public void shutdown()
		{
			// Both saved streams are nulled after restoring, so a second call does nothing.
			if (oldOut != null && oldErr != null)
			{
				System.setOut(oldOut);
				System.setErr(oldErr);
				oldOut = null;
				oldErr = null;
			}
		}
	}

	public synchronized static void shutdown()
	{
		if (configured)
		{
			Logger logger = getLogger();
			logger.info("Shutting down log4j");
			logger.info("----------------------------------------------------------");

			// only set when configured from a config file
			if (stdOutErrLog != null)
				stdOutErrLog.shutdown();

			// Closes all appenders; clearing configured lets a later init configure log4j again.
			LogManager.shutdown();
			configured = false;
		}
	}

	public synchronized static Logger getLogger()
	{
		// Element 0 is this method and element 1 its caller, so JsonSerializer's static field gets
		// a logger named "com.ixvitec.util.JsonSerializer".
		Throwable t = new Throwable();
		StackTraceElement[] elements = t.getStackTrace();
		String name = elements[1].getClassName();

		return Logger.getLogger(name);
	}

	public static void push(final String context)
	{
		NDC.push(context);
	}

	public static void pop()
	{
		NDC.pop();
		// NDC.remove drops the thread's whole context stack, so any outer contexts pushed earlier
		// are discarded along with the popped one.
		NDC.remove();
	}
}

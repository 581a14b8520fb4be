/*
 * Declares the keys that Config.get loads by default. Because this class extends Config, a load
 * with it also checks the keys declared in Config. Each constant is a property name, and its
 * ConfigKey annotation tells load whether a missing entry is fatal or which text to store in its
 * place.
 */
package com.ixvitec.util;

/**
 * General configuration parameters retrieved from the config
 * properties file loaded by the Config.load() method
 */
public class ConfigKeys extends Config
{
	//==========================================
	// Mandatory config keys
	//==========================================
	@Config.ConfigKey(mandatory=true)
	public static final String REMOTE_CONFIG_URL = "remote.config.url";

	/**
	 * These keys have no default. A missing one makes load return false and print the report, and
	 * initLog then logs it as fatal.
	 */
	@Config.ConfigKey(mandatory=true)
	public static final String BOOKDESIGNER_WS_URL = "bookdesigner_ws.url";

	@Config.ConfigKey(mandatory=true)
	public static final String SERVICE_SERVER_URL = "service.server.url";

	@Config.ConfigKey(mandatory=true)
	public static final String SERVICE_ENDPOINT_URL = "service.endpoint.url";

	@Config.ConfigKey(mandatory=true)
	public static final String EXTERNAL_PING_SERVER_URL = "external.ping.server.url";

	//==========================================
	// Optional config keys
	//==========================================
	@Config.ConfigKey(defaultValue = "false")
	public static final String USE_TCPMON_PROXY = "use.tcpmon.proxy";

	/**
	 * getBool reads the default "false", like any text other than true, as false.
	 */
	@Config.ConfigKey(defaultValue = "false")
	public static final String USE_TCPMON_LISTENER = "use.tcpmon.listener";

	@Config.ConfigKey(defaultValue = "false")
	public static final String TCPMON_LISTENER_SERVICE_ENDPOINT_URL = "tcpmon.listener.service.endpoint.url";

	/**
	 * Defaults are stored as strings, so getInt turns "5000" into 5000 at each read.
	 */
	@Config.ConfigKey(defaultValue = "5000")
	public static final String RM_NORMAL_TIMEOUT_MS = "rm.normal.timeout.ms";

	@Config.ConfigKey(defaultValue = "5000")
	public static final String RM_UPLOAD_START_SESSION_TIMEOUT_MS = "rm.upload.start.session.timeout.ms";

	@Config.ConfigKey(defaultValue = "60000")
	public static final String RM_FILE_UPLOAD_TIMEOUT_MS = "rm.file.upload.timeout.ms";

	@Config.ConfigKey(defaultValue = "200000")
	public static final String RM_VIEWER_UPLOAD_END_SESSION_TIMEOUT_MS = "rm.viewer.upload.end.session.timeout.ms";

	@Config.ConfigKey(defaultValue = "3")
	public static final String RM_GLOBAL_RETRIES = "rm.global.retries";

	/**
	 * Read with getIntArray, which turns the default "1, 1, 1" into {1, 1, 1}.
	 */
	@Config.ConfigKey(defaultValue = "1, 1, 1")
	public static final String RM_GLOBAL_RETRIES_INTERVALS = "rm.global.retries.intervals";

	@Config.ConfigKey(defaultValue = "3")
	public static final String RM_SHORT_INNER_RETRIES = "rm.short.inner.retries";

	@Config.ConfigKey(defaultValue = "1, 1, 1")
	public static final String RM_SHORT_INNER_RETRIES_INTERVALS = "rm.short.inner.retries.intervals";

	@Config.ConfigKey(defaultValue = "3")
	public static final String RM_LONG_INNER_RETRIES = "rm.long.inner.retries";

	/**
	 * Spaces after the commas are allowed because getIntArray trims each part, giving {1, 5, 15}.
	 */
	@Config.ConfigKey(defaultValue = "1, 5, 15")
	public static final String RM_LONG_INNER_RETRIES_INTERVALS = "rm.long.inner.retries.intervals";

	@Config.ConfigKey(defaultValue = "10485760")
	public static final String DECORATORS_CACHE_MAX_PIXELS = "decorators.cache.max_pixels_in_cache";
}

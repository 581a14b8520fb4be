/*
 * Defines the property names that the web service client's configuration is read by, each as a
 * public string constant carrying a ConfigKey annotation. The three URL keys are marked mandatory,
 * and every other key gives its default as text, so numbers and booleans are written as strings
 * such as "5000" or "false". The timeout defaults are in milliseconds.
 */
package com.ixvitec.ws.client;

public class ConfigKeys extends com.ixvitec.util.Config
{
	/**
	 * String, mandatory
	 */
	@ConfigKey(mandatory=true)
	public static final String SERVICE_SERVER_URL = "service.server.url";
	
	/**
	 * String, mandatory
	 */
	@ConfigKey(mandatory=true)
	public static final String SERVICE_ENDPOINT_URL = "service.endpoint.url";
	
	/**
	 * String, mandatory
	 * Example: http://www.yahoo.com/
	 */
	@ConfigKey(mandatory=true)
	public static final String EXTERNAL_PING_SERVER_URL = "external.ping.server.url";
	
	/**
	 * Boolean, defaults to false
	 */
	@ConfigKey(defaultValue = "false")
	public static final String USE_TCPMON_PROXY = "use.tcpmon.proxy";
	
	/**
	 * Boolean, defaults to false
	 */
	@ConfigKey(defaultValue = "false")
	public static final String USE_TCPMON_LISTENER = "use.tcpmon.listener";
	
	/**
	 * String, defaults to false
	 */
	@ConfigKey(defaultValue = "false")
	public static final String TCPMON_LISTENER_SERVICE_ENDPOINT_URL = "tcpmon.listener.service.endpoint.url";
	
	/**
	 * Int, defaults to 5 seconds
	 */
	@ConfigKey(defaultValue = "5000")
	public static final String RM_NORMAL_TIMEOUT_MS = "rm.normal.timeout.ms";
	
	/**
	 * Int, defaults to 5 seconds
	 */
	@ConfigKey(defaultValue = "5000")
	public static final String RM_UPLOAD_START_SESSION_TIMEOUT_MS = "rm.upload.start.session.timeout.ms";
	
	/**
	 * Int, defaults to 60 seconds
	 */
	@ConfigKey(defaultValue = "60000")
	public static final String RM_FILE_UPLOAD_TIMEOUT_MS = "rm.file.upload.timeout.ms";
	
	/**
	 * Int, defaults to 200 seconds
	 */
	@ConfigKey(defaultValue = "200000")
	public static final String RM_VIEWER_UPLOAD_END_SESSION_TIMEOUT_MS = "rm.viewer.upload.end.session.timeout.ms";
	
	/**
	 * Default count of global retries, written as text.
	 */
	@ConfigKey(defaultValue = "3")
	public static final String RM_GLOBAL_RETRIES = "rm.global.retries";
	
	/**
	 * The default holds three comma-separated entries, one for each of the three default global
	 * retries.
	 */
	@ConfigKey(defaultValue = "1, 1, 1") 
	public static final String RM_GLOBAL_RETRIES_INTERVALS = "rm.global.retries.intervals";
	
	/**
	 * Default count of short inner retries.
	 */
	@ConfigKey(defaultValue = "3")
	public static final String RM_SHORT_INNER_RETRIES = "rm.short.inner.retries";		
	
	/**
	 * Three equal comma-separated entries, matching the default of three short inner retries.
	 */
	@ConfigKey(defaultValue = "1, 1, 1")
	public static final String RM_SHORT_INNER_RETRIES_INTERVALS = "rm.short.inner.retries.intervals";
	
	/**
	 * Default count of long inner retries.
	 */
	@ConfigKey(defaultValue = "3")
	public static final String RM_LONG_INNER_RETRIES = "rm.long.inner.retries";
	
	/**
	 * Unlike the short list, these three entries grow from 1 to 5 to 15, so each later long retry
	 * waits a larger interval.
	 */
	@ConfigKey(defaultValue = "1, 5, 15")
	public static final String RM_LONG_INNER_RETRIES_INTERVALS = "rm.long.inner.retries.intervals";
	
	
}

package com.ixvitec.bookdesigner.covers;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.RemoteConfig;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Configuration for covers repository.
 * Holds the URLs of the covers list and of the covers repository.
 */
public class CoversConfig
{
	private final static Logger logger = Log.getLogger();
	
	/**
	 * Both URLs are filled from the downloaded JSON. Only covers_list_url is rewritten by init.
	 */
	private String covers_list_url;
	private String covers_repo_url;

	/**
	 * Excluded so the singleton is not read from or written to the JSON.
	 */
	@JsonSerializer.Exclude
	private static CoversConfig instance;

	/**
	 * The URL to the covers list file.
	 * @return The URL to the covers list file.
	 */
	public String getCoversListUrl()
	{
		return covers_list_url;
	}

	/**
	 * The URL to the covers files repository.
	 * @return The URL to the covers files repository.
	 */
	public String getCoversRepoUrl()
	{
		return covers_repo_url;
	}
	
	/**
	 * Return the instance of the remote Covers config file.
	 * @return the instance of the remote Covers config file or null if download() has not been called or has failed. 
	 */
	public static synchronized CoversConfig instance()
	{
		return instance;
	}

	/**
	 * Verifies that the remote Covers config file has been initialized. 
	 * @return true if initialized, false otherwise.
	 */
	public static synchronized boolean isInitialized()
	{
		return instance != null;
	}

	/**
	 * Download the Covers config file from the remote server.
	 * @return true if successful, false otherwise.
	 */
	public static synchronized boolean download()
	{
		logger.info("Downloading remote Covers config file...");
		// RemoteConfig must be initialized first, because it supplies the URL. Otherwise this
		// returns false without trying.
		if (RemoteConfig.isInitialized())
		{
    		Stopwatch sw = new Stopwatch();
    		String urlString = RemoteConfig.instance().getCoversConfigUrl();
    		try
    		{
    			URL u = new URL(urlString);
    			String str = FileUtilities.downloadFileToString(u);
    			// Keeps any earlier instance when nothing usable is parsed, and then returns false.
    			CoversConfig parsed = (CoversConfig)JsonSerializer.fromJSON(str, CoversConfig.class);
    			if (parsed == null)
    			{
    				logger.error("Error parsing remote covers config file");
    				return false;
    			}
    			parsed.init();
    			instance = parsed;
        		logger.info("... remote covers config file successfully downloaded in "+sw.toString());
        		return true;
    		}
    		catch (MalformedURLException e)
    		{
    			logger.error("", e);
    			logger.error("Error downloading remote covers projects config file");
    		}
    		return false;
		}
		return false;
	}
	
	/**
	 * Fills the list URL placeholders. Example: "covers-__MODE__-__LL__" becomes "covers-prod-fr"
	 * outside dev mode when getLanguage returns "fr".
	 */
	private void init()
	{
		if (covers_list_url != null)
		{
			String modeString = Application.COVERS_DEV_MODE ? "dev" : "prod";
			covers_list_url = covers_list_url.replace("__MODE__", modeString).replace("__LL__", Application.getLanguage());
		}
	}

}

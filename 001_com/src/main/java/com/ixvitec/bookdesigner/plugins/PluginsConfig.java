/*
 * Holds the plugin list and repository URLs read from a remote JSON file and exposes them as one
 * shared instance. download looks up the file's URL in RemoteConfig, fetches the file as text,
 * deserializes it into a new instance and then runs init, which fills the mode and language
 * placeholders in the list URL. Until a download has produced an instance, instance returns null
 * and isInitialized is false.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.RemoteConfig;
import com.ixvitec.util.FileUtilities;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.Stopwatch;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class PluginsConfig {

  private static final Logger logger = Log.getLogger();

  /**
   * Set only by JSON deserialization; there are no setters, and init rewrites the list URL once
   * after loading.
   */
  private String plugins_list_url;
  private String plugins_repo_url;

  public String getPluginsListUrl() {
    return plugins_list_url;
    }

  public String getPluginsRepoUrl() {
    return plugins_repo_url;
    }

  /**
   * Excluded from serialization so the static shared instance is never part of the JSON that is
   * read or written.
   */
  @JsonSerializer.Exclude
  private static PluginsConfig instance;

  public static synchronized PluginsConfig instance() {
    return instance;
    }

  public static synchronized boolean isInitialized() {
    return instance != null;
    }

  /**
   * Returns false without fetching when RemoteConfig has no instance or the URL is malformed; true
   * is returned once parsing completes, even if it produced no instance.
   */
  public static synchronized boolean download() {
    logger.info("Downloading remote plugins config file...");

    if (RemoteConfig.isInitialized()) {
      Stopwatch sw = new Stopwatch();

      String urlString = RemoteConfig.instance().getPluginsConfigUrl();

      try {
        URL u = new URL(urlString);
        String str = FileUtilities.downloadFileToString (u);
        instance = (PluginsConfig) JsonSerializer.fromJSON(str,
              PluginsConfig.class);
        if (instance != null) {
          instance.init();
          }
        logger.info("... remote plugins config file successfully "
              + "downloaded in " + sw.toString());
        return true;
        }
      catch (MalformedURLException e) {
        logger.error("", e);
        logger.error ("Error downloading remote plugins config file");
        return false;
        }
      }
    return false;
    }

  private void init() {
    if (plugins_list_url != null) {
      // Mode is prod unless either dev flag is on, and design mode overrides both. Example: with
      // no flags and language fr, a list URL ending in __MODE__/__LL__.json becomes prod/fr.json.
      String modeString = (!Application.PLUGINS_DEV_MODE &&
                           !Application.PLUGINS_DEV_MODE_REMOTE) ?
                           "prod" : "dev";
      if (Application.DESIGN_MODE) {
        modeString = "design_mode";
        }
      plugins_list_url = plugins_list_url.replace("__MODE__", modeString)
                                          .replace("__LL__",
                                                   Application.getLanguage());
      }
    }
  }

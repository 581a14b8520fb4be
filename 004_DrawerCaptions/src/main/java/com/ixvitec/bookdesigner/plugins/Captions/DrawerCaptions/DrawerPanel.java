/*
 * Provides a drawer panel that lists remote caption decorator plugins and shows tab images chosen
 * by the application language, together with a plugin-annotated builder that supplies the panel's
 * serialization name, tab text, tab index and category. The builder reports DrawerPanel as its
 * buildable class. The panel reads its list from the shared RemotePluginsList registry and loads
 * each tab image once, caching it in a field.
 */
package com.ixvitec.bookdesigner.plugins.Captions.DrawerCaptions;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.plugins.remoteplugindrawerpanel.RemotePluginsDrawerPanelContent;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

public class DrawerPanel extends RemotePluginsDrawerPanelContent
{
  private static final Logger logger = Log.getLogger();

  @Override
  public List<RemotePluginsList.RemotePluginInfo> getPluginsList()
  {
    // Yields null until the shared registry is initialized, so callers must cope with a missing
    // list.
    if (RemotePluginsList.isInitialized()) return RemotePluginsList.instance().getCaptionDecorators();
    return null;
  }

  @Override
  public String getPluginsPrefix()
  {
    return "ca_";
  }

  /**
   * Lazily loaded caches, one per highlight state; null means not loaded yet or the last load
   * failed.
   */
  BufferedImage image;
  BufferedImage highlightedImage;

  @Override
  public BufferedImage getTabImage(boolean highlighted)
  {
    if (highlighted)
    {
      if (highlightedImage == null)
      {
        String name = String.format("tiroir_abcdeco_hover_%s.png", Application.isLanguageFrench() ? "fr" : "en");
        // The path is relative to this class's package, using "fr" when the application is French
        // and "en" otherwise.
        try (InputStream in = getClass().getResourceAsStream("assets/" + name))
        {
          // A missing resource gives a null stream, which ImageIO.read rejects, so it ends in the
          // catch below.
          highlightedImage = ImageIO.read(in);
        }
        catch (Exception e)
        {
          logger.error("Failed loading drawer resource file -- " + name, e);
          // Nothing is cached on failure, so the next call tries the load again.
          return null;
        }
      }
      return highlightedImage;
    }
    else
    {
      if (image == null)
      {
        String name = String.format("tiroir_abcdeco_%s.png", Application.isLanguageFrench() ? "fr" : "en");
        try (InputStream in = getClass().getResourceAsStream("assets/" + name))
        {
          image = ImageIO.read(in);
        }
        catch (Exception e)
        {
          logger.error("Failed loading drawer resource file -- " + name, e);
          return null;
        }
      }
      return image;
    }
  }

  @PluginImplementation
  @Version(version = 5)
  public static class Builder extends Buildable.BuilderPluginImpl implements DrawerPanelContent.DrawerPanelContentBuilder
  {
    @Override
    public String getSerializationName()
    {
      return "CaptionDecoDrawerPanelContent";
    }

    @Override
    public Class<? extends Buildable> getBuildableClass()
    {
      return DrawerPanel.class;
    }

    @Override
    public String getTabText()
    {
      // Looks up "drawer_tab_text" in the "resources" bundle found relative to this Builder class.
      return Utilities.getResourceString(getClass(), "resources", "drawer_tab_text");
    }

    @Override
    public int getDrawerPanelTabIndex()
    {
      return 300;
    }

    @Override
    public String[] categories()
    {
      return new String[]{"panel"};
    }
  }
}

/*
 * Supplies the clipart drawer tab: it lists the remote clipart decorator plugins, gives them the
 * "cl_" prefix, and loads the tab images on demand from bundled assets. The images are picked by
 * the interface language and cached in fields. The nested Builder is registered as a plugin, names
 * this class as the buildable to create, and supplies the tab's serialization name, text, index
 * and category.
 */
package com.ixvitec.bookdesigner.plugins.Cliparts.DrawerCliparts;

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

	BufferedImage				image;
	BufferedImage				highlightedImage;

	@Override
	public List<RemotePluginsList.RemotePluginInfo> getPluginsList()
	{
		// Returns null rather than an empty list while RemotePluginsList is not yet initialized,
		// so callers must handle null.
		return RemotePluginsList.isInitialized() ? RemotePluginsList
				.instance().getClipartsDecorators() : null;
	}

	@Override
	public String getPluginsPrefix()
	{
		return "cl_";
	}

	/**
	 * Returns the image used by the tab. If the argument is true, the image
	 * used is the one for the hover effect.
	 * 
	 * @param isOver
	 *            whether the hover image is requested
	 * @return the tab image, or null if it could not be loaded
	 */
	public BufferedImage getTabImage(final boolean isOver)
	{
		if (isOver)
		{
			// A successful load is cached, so the language chosen on the first call stays for
			// later calls. A failed load leaves the field null, so the next call tries again.
			if (this.highlightedImage == null)
			{
				String resourceName = String
						.format("tiroir_pagedeco_hover_%s.png",
								Application.isLanguageFrench() ? "fr" : "en");
				// The path is resolved relative to this class's package. If the resource is
				// missing the stream is null, ImageIO.read throws, and the catch logs the error
				// and returns null.
				try (InputStream in = getClass().getResourceAsStream(
						"assets/" + resourceName))
				{
					// ImageIO.read returns null when no reader accepts the data, which leaves the
					// cache empty without logging.
					this.highlightedImage = ImageIO.read(in);
				}
				catch (final Exception e)
				{
					DrawerPanel.logger.error(
							"Failed loading drawer resource file -- "
									+ resourceName, e);
					return null;
				}
			}
			return this.highlightedImage;
		}
		else
		{
			if (this.image == null)
			{
				String resourceName = String.format("tiroir_pagedeco_%s.png",
						Application.isLanguageFrench() ? "fr" : "en");
				try (InputStream in = getClass().getResourceAsStream(
						"assets/" + resourceName))
				{
					this.image = ImageIO.read(in);
				}
				catch (final Exception e)
				{
					DrawerPanel.logger.error(
							"Failed loading drawer resource file -- "
									+ resourceName, e);
					return null;
				}
			}
			return this.image;
		}
	}

	/**
	 * The builder class.
	 */
	@PluginImplementation
	@Version(version = 5)
	public static class Builder extends Buildable.BuilderPluginImpl implements
	DrawerPanelContent.DrawerPanelContentBuilder
	{

		@Override
		public String getSerializationName()
		{
			return "ClipartsDrawerPanelContent";
		}

		@Override
		public Class<? extends Buildable> getBuildableClass()
		{
			return DrawerPanel.class;
		}

		@Override
		public String getTabText()
		{
			return Utilities
					.getResourceString(getClass(), "resources",
							"drawer_tab_text");
		}

		@Override
		public int getDrawerPanelTabIndex()
		{
			return 400;
		}

		@Override
		public String[] categories()
		{
			return new String[] { "panel" };
		}

	}

}

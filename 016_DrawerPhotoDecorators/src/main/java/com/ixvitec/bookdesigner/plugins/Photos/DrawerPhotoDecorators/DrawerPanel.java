/*
 * Supplies a drawer panel that lists remote photo-decorator plugins and draws its own tab image.
 * The tab images are loaded on first use and cached, with normal and highlighted states kept
 * apart. The nested Builder is the plugin entry point: it ties this class to a serialization name,
 * tab text, tab index and category.
 */
package com.ixvitec.bookdesigner.plugins.Photos.DrawerPhotoDecorators;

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

public class DrawerPanel extends RemotePluginsDrawerPanelContent {
    private static final Logger logger = Log.getLogger();

    /**
     * Cached tab images; each stays null until its first successful load in getTabImage.
     */
    BufferedImage image;
    BufferedImage highlightedImage;

    @Override
    public List<RemotePluginsList.RemotePluginInfo> getPluginsList() {
        // Yields null, not an empty list, while the remote list is uninitialized, so callers must
        // handle null.
        return RemotePluginsList.isInitialized() ? RemotePluginsList.instance().getPhotoDecorators() : null;
    }

    @Override
    public String getPluginsPrefix() {
        return "pd_";
    }

    @Override
    public BufferedImage getTabImage(boolean highlighted) {
        if (highlighted) {
            if (highlightedImage == null) {
                // The language suffix is fixed at first load; later calls reuse the cached image
                // even if the language changes.
                String name = String.format("tiroir_photodeco_hover_%s.png", Application.isLanguageFrench() ? "fr" : "en");
                // The path has no leading slash, so it resolves relative to this class's package;
                // a missing file gives a null stream, which ImageIO.read rejects with an exception
                // caught below.
                try (InputStream in = this.getClass().getResourceAsStream("assets/" + name)) {
                    highlightedImage = ImageIO.read(in);
                } catch (Exception err) {
                    logger.error("Failed loading drawer resource file -- " + name, err);
                    // The field stays null on failure, so the next call retries the load.
                    return null;
                }
            }
            return highlightedImage;
        } else {
            if (image == null) {
                String name = String.format("tiroir_photodeco_%s.png", Application.isLanguageFrench() ? "fr" : "en");
                try (InputStream in = this.getClass().getResourceAsStream("assets/" + name)) {
                    image = ImageIO.read(in);
                } catch (Exception err) {
                    logger.error("Failed loading drawer resource file -- " + name, err);
                    return null;
                }
            }
            return image;
        }
    }

    /**
     * Marks Builder as a discoverable plugin implementation, version 5.
     */
    @PluginImplementation
    @Version(version = 5)
    public static class Builder extends Buildable.BuilderPluginImpl implements DrawerPanelContent.DrawerPanelContentBuilder {

        @Override
        public String getSerializationName() {
            // Name under which this panel content is serialized.
            return "PhotoDecoDrawerPanelContent";
        }

        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return DrawerPanel.class;
        }

        @Override
        public String getTabText() {
            return Utilities.getResourceString(this.getClass(), "resources", "drawer_tab_text");
        }

        @Override
        public int getDrawerPanelTabIndex() {
            // Fixed tab position of 100 for this drawer.
            return 100;
        }

        @Override
        public String[] categories() {
            // Single category "panel".
            return new String[]{"panel"};
        }
    }
}

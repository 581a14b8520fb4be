/*
 * Supplies a drawer panel that lists remote photo title decorator plugins and shows a tab image
 * that depends on the interface language. The panel's base class is handed the decorator list from
 * the shared remote plugin list and the "pt_" prefix. Tab images are read from the class's assets
 * folder on first request and cached in two fields, one for each highlight state. The nested
 * Builder is the plugin entry point: it gives the serialization name, the panel class, and the tab
 * text, index and category.
 */
package com.ixvitec.bookdesigner.plugins.PhotoTitles.DrawerPhotoTitles;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.plugins.remoteplugindrawerpanel.RemotePluginsDrawerPanelContent;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.util.Log;

import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Version;

import org.apache.log4j.Logger;

public class DrawerPanel extends RemotePluginsDrawerPanelContent {
    private static final Logger logger = Log.getLogger();

    BufferedImage image;
    BufferedImage highlightedImage;

    @Override
    public List<RemotePluginsList.RemotePluginInfo> getPluginsList() {
        // Returns null until the remote plugin list has been initialized, so callers must cope
        // with a missing list.
        if (RemotePluginsList.isInitialized()) {
            return RemotePluginsList.instance().getPhotoTitleDecorators();
        }

        return null;
    }

    @Override
    public String getPluginsPrefix() {
        return "pt_";
    }

    @Override
    public BufferedImage getTabImage(boolean highlighted) {
        if(highlighted) {
            // Loaded once and then cached; a failed load leaves the field null, so the next call
            // tries again.
            if (highlightedImage == null) {
                // A French interface gives "tiroir_nomdeco_hover_fr.png"; every other language
                // uses the "en" asset.
                String name = String.format("tiroir_nomdeco_hover_%s.png", (Application.isLanguageFrench()) ? "fr" : "en");

                try {
                    highlightedImage = ImageIO.read(this.getClass().getResource("assets/" + name));

                } catch (Exception ex) {
                    // All exceptions are caught here, including a missing resource, because
                    // ImageIO.read throws on a null URL; the caller then gets null instead of an
                    // image.
                    logger.error("Failed loading drawer resource file -- " + name, ex);

                    return null;
                }
            }

            return highlightedImage;
        }

        if (image == null) {
            String name = String.format("tiroir_nomdeco_%s.png", (Application.isLanguageFrench()) ? "fr" : "en");

            try {
                image = ImageIO.read(this.getClass().getResource("assets/" + name));

            } catch (Exception ex) {
                logger.error("Failed loading drawer resource file -- " + name, ex);

                return null;
            }
        }

        return image;
    }

    @PluginImplementation @Version(version = 5)
    public static class Builder
            extends Buildable.BuilderPluginImpl
            implements DrawerPanelContent.DrawerPanelContentBuilder
    {
        @Override
        public String getSerializationName() {
            return "PhotoTitleDecoDrawerPanelContent";
        }

        @Override
        public Class<? extends Buildable> getBuildableClass() {
            return DrawerPanel.class;
        }

        @Override
        public String getTabText() {
            return Utilities.getResourceString(getClass(), "resources", "drawer_tab_text");
        }

        @Override
        public int getDrawerPanelTabIndex() {
            // Fixed index that places this tab among the other drawer tabs.
            return 200;
        }

        @Override
        public String[] categories() {
            return new String[] {"panel"};
        }
    }
}

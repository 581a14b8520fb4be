/*
 * A list-cell thumbnail for one remote calendar project. The DownloadableThumbnail base is given
 * the project's thumbnail URL and cache file, and each render call builds a fresh ThumbnailPanel
 * with the project description above a stretched image. The static createRenderComponent puts the
 * image into the panel and styles it for the selection state. It can also be used with any panel
 * and image a caller supplies.
 */
package com.ixvitec.bookdesigner.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.thumbnails.CustomThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnail;
import com.ixvitec.bookdesigner.util.swing.StretchedImagePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class RemoteCalendarDownloadableThumbnail extends DownloadableThumbnail implements CustomThumbnail {

    private final RemoteCalendarsList.RemoteCalendarInfo info;

    public RemoteCalendarDownloadableThumbnail(RemoteCalendarsList.RemoteCalendarInfo info, DownloadableThumbnail.Notifications listener) {
	// Both arguments to super can be null: the URL when CalendarsConfig is not initialized or is
	// malformed, and the cache file when the name resolves outside the calendars cache directory.
	super(info.getThumbnailURL(), info.getThumbnailCacheFile(), listener);
	this.info = info;
    }

    public RemoteCalendarsList.RemoteCalendarInfo getInfo() {
	return info;
    }

    @Override
    public Component getRenderComponent(JList list, boolean selected, boolean cellHasFocus) {

        // A new panel per call means no state carries over between list cells.
        ThumbnailPanel panel = new ThumbnailPanel(this);

        return createRenderComponent(list,panel, getThumbnailImage(), selected, cellHasFocus);
    }
    
    
    public static Component createRenderComponent(JList list, ThumbnailPanel panel, Image thumb, boolean selected, boolean cellHasFocus) {
	// While no image is available the panel shows only the description label.
	if(thumb != null) {
	    panel.setImage(thumb);
	}

	// Selected cells get a one-pixel highlight line. Unselected cells get a one-pixel empty
	// border, so the content doesn't shift between states, and are made transparent so the list
	// background shows through.
	if (selected) {
	    panel.setBorder(new LineBorder(Application.COLOR_SELECTION_HIGHLIGHTS,1,false));
	}else{
	    panel.setBorder(new EmptyBorder(1,1,1,1));
	    panel.setOpaque(false);
	}

	return panel;
    }

    @Override
    protected Dimension getDefaultDimension() {
	// Fixed size of 200 by 150 handed to the base class as the default thumbnail dimension.
	return new Dimension(200, 150);
    }

    @Override
    protected Image getBackgroundImage() {
	return null;
    }


    /**
     * Panel used as the list cell: the description sits in the north slot and the image fills the
     * centre.
     */
    public static class ThumbnailPanel extends JPanel{

        
        private final DownloadableThumbnail thumbnail;
        private final StretchedImagePanel imagePanel;
        private final JLabel textLabel;

        public ThumbnailPanel(final RemoteCalendarDownloadableThumbnail thumbnail) {
            this.thumbnail = thumbnail;
            setLayout(new BorderLayout());
            
            textLabel = new JLabel(thumbnail.getInfo().getDescription());
            imagePanel = new StretchedImagePanel(true);
            
            add(textLabel, BorderLayout.NORTH);
            add(imagePanel, BorderLayout.CENTER);

        }
        
        public DownloadableThumbnail getThumbnail() {
            return thumbnail;
        }


        public void setImage(Image image) {
            imagePanel.setImage(image);
        }
        
        
    }

}

/*
 * Thumbnail for one remote cover: the cover's thumbnail URL and cache file go to the
 * DownloadableThumbnail base, and the cover info is kept so the cover chooser can tell which cover
 * was picked.
 */
package com.ixvitec.bookdesigner.covers;

import com.ixvitec.bookdesigner.gui.thumbnails.CustomThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnail;

import java.awt.Dimension;
import java.awt.Image;

/**
 * Downloadable remote cover thumbnail.
 */
public class RemoteCoverDownloadableThumbnail extends DownloadableThumbnail implements CustomThumbnail
{
	private final RemoteCoversList.RemoteCoverInfo info;
	
	public RemoteCoverDownloadableThumbnail(RemoteCoversList.RemoteCoverInfo info, DownloadableThumbnail.Notifications listener)
	{
		// info must not be null, since its getters run before the field is set.
		super(info.getThumbnailURL(), info.getThumbnailCacheFile(), listener);
		this.info = info;
	}

	public RemoteCoversList.RemoteCoverInfo getInfo()
	{
		return info;
	}

	@Override
	protected Dimension getDefaultDimension()
	{
		return new Dimension(200, 150);
	}
	
	@Override
	protected Image getBackgroundImage()
	{
		return null;
	}
}

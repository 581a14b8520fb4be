/*
 * Extends PageElementUI with photo operations: morph takes bounds, angle and zoom in one call,
 * plus toggles for image hiding and drag-and-drop.
 */
package com.ixvitec.bookdesigner.gui;

public interface PhotoPageElementUI extends PageElementUI
{
	public void morph(int x, int y, int width, int height, double angle, double zoom);
	
	public void setSize(int width, int height);
	public void setBounds(int x, int y, int width, int height);
	
	
	public void hideImage(boolean hide);
	public void enableDnD(boolean enable);
}

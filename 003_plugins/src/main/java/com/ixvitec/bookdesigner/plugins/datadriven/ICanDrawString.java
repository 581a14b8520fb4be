package com.ixvitec.bookdesigner.plugins.datadriven;

import java.awt.Graphics;

/**
 * A very basic interface to draw a String.
 * Typically, used for plugins components, <br> 
 * in order to let the components 
 * know whether the text will fit the allocated space.
 *  
 */
public interface ICanDrawString {
	/**
	 * Checks whether the specified String can be drawn using the current configuration
	 * @param graphics the Graphics over which the drawing is performed 
	 * @param text the text to draw
	 * @param textsRandomSeed the random seed used for rendering the text
	 * @return true iff the string can be drawn 
	 */
	public abstract Boolean canDrawString(Graphics graphics, String text, Long textsRandomSeed);
}

/*
 * Keeps images and pixel margins per class name in two independent maps. Putting null for a name
 * removes its entry, so a get returns null both for a name never stored and for one that was
 * cleared. clear empties both maps together.
 */
package com.ixvitec.bookdesigner.gui;

import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class DecorationsCache {

	private Map<String, BufferedImage> imageCache;
	private Map<String, Insets> marginsCache;
	
	public DecorationsCache() {
		this.imageCache = new HashMap<String, BufferedImage>();
		this.marginsCache = new HashMap<String, Insets>();
	}
	
	public BufferedImage getImage(String className) {
		return imageCache.get(className);
	}
	
	public void putImage(String className, BufferedImage image) {
		if (image == null)
			imageCache.remove(className);
		else
			imageCache.put(className, image);

	}
	
	public Insets getLayersMarginsInPixels(String className) {
		return marginsCache.get(className);
	}

	public void putMarginsInPixels(String className, Insets marginsInPixels) {
		if (marginsInPixels == null)
			marginsCache.remove(className);
		else
			marginsCache.put(className, marginsInPixels);

	}
	
	public void clear() {
		imageCache.clear();
		marginsCache.clear();
	}
}

package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.util.Config;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public abstract class Decorator extends Buildable implements IDecorator {

	private static final boolean testing = System.getProperty("PINP_DECORATOR_TESTING") != null;

	public static final String MISSING_PHOTO_DECO_PLACEHOLDER_PLUGINNAME = "MissingPhotoDecoPlaceHolder";
	public static final String MISSING_PHOTO_TITLE_DECO_PLACEHOLDER_PLUGINNAME = "MissingPhotoTitleDecoPlaceHolder";
	public static final String MISSING_CAPTION_DECO_PLACEHOLDER_PLUGINNAME = "MissingCaptionPlaceHolder";
	
	private static ThreadLocal<Boolean> overrideAlwaysCacheImageTL = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	public static boolean isOverrideAlwaysCacheImage() {
		return overrideAlwaysCacheImageTL.get();
	}

	/**
	 * Passing false removes the thread's entry instead of storing false, so the next get() falls
	 * back to initialValue() and still reads false.
	 */
	public static void setOverrideAlwaysCacheImage(boolean value) {
		if (value) {
			overrideAlwaysCacheImageTL.set(value);
		} else {
			overrideAlwaysCacheImageTL.remove();
		}
	}
	
	@Override
	public double getLayersOutputDPI() {
		return Application.getDefaultDpiForDecoratorsPrintOutput();
	}

	@Override
	public Dimension getInitialDimensionOnPageInPoints() {
		return null;
	}

	/**
	 * Listeners and the timer are runtime state only, so they are kept out of JSON serialization.
	 */
	@JsonSerializer.Exclude
	EventListenerList listeners = new EventListenerList();
	

	public void addChangeListener(ChangeListener listener) {
		listeners.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(ChangeListener.class, listener);
	}

	public void fireChangedEvent() {
		// EventListenerList stores flat pairs of listener class and listener, so the loop steps by
		// two and casts the second slot.
		Object listenersList[] = listeners.getListenerList();
		for (int i=0;i<listenersList.length;i+=2) {
			if (listenersList[i]==ChangeListener.class) {
				((ChangeListener) listenersList[i+1]).stateChanged(new ChangeEvent(this));
			}
		}
	}
	
	/**
	 * Each call restarts the 50 ms countdown, so a burst of calls produces one event 50 ms after
	 * the last call.
	 */
	public void delayedFireChangedEvent() {
		delayedChangeEventTimer.restart();
	}
	
	@JsonSerializer.Exclude
	private Timer delayedChangeEventTimer = new Timer(50, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// A Swing Timer repeats by default, so it is stopped first to fire only once per
			// restart.
			delayedChangeEventTimer.stop();
			fireChangedEvent();
		}
	});
	
	public final BufferedImage createLayerImage(BoundingBox placeHolderBB, double pixelPerPointScale) {
		BoundingBox bb = getLayersDimensionInPixels(placeHolderBB, pixelPerPointScale);
		// Both sides are clamped to at least 1 pixel, so a zero-size box still yields a 1x1 image.
		return GraphicsUtil.createCompatibleImage((int)Math.max(1, bb.getWidth()), (int)Math.max(1, bb.getHeight()),Transparency.TRANSLUCENT);
	}
	
	public final Graphics2D createOffscreenGraphics(BufferedImage layerImage, boolean fullQuality) {
		if (fullQuality) {
			return Drawing.createFullQualityGraphics(layerImage);
		} else {
			return Drawing.createMediumQualityGraphics(layerImage);
		}
	}

	public final BoundingBox getLayersDimensionInPixels(BoundingBox placeHolderBB, double pixelPerPointScale) {
		Insets margins = this.getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
		BoundingBox bb = this.constrainBoundingBox(placeHolderBB);
		double width = bb.getWidth() * pixelPerPointScale + margins.left + margins.right;
		double height = bb.getHeight() * pixelPerPointScale + margins.top + margins.bottom;
		// Adding 0.5 before the cast rounds positive sizes to nearest; for example a 100x50 box at
		// scale 2 with 10 pixel margins gives 220x120.
		return new BoundingBox(0,0,(int)(width+0.5),(int)(height+0.5));
	}
	
	public final Insets getScaledMargins(double scale, int left, int right, int top, int bottom) {
		// Each side is truncated toward zero, so 5 at scale 1.5 gives 7; note Insets takes top,
		// left, bottom, right.
		int insetsLeft = (int) (left * scale);
		int insetsRight = (int) (right * scale);
		int insetsTop = (int) (top * scale);
		int insetsBottom = (int) (bottom * scale);
		return new Insets(insetsTop, insetsLeft, insetsBottom, insetsRight);
	}

	/**
	 * Use this function to determine if the decorator contains a point. localPoint is relative to
	 * the corner of the decorator, not the full layer pixels (not including margins).
	 * Therefore, when we hit test the underlay, mask and overlay we translate from the
	 * local point to the layer point.
	 *
	 * @param width - the width of the decorator content in pixels
	 * @param height - the height of the decorator content in pixels
	 * @param localPoint - the point relative to the corner of the decorator content.
	 * @param rotatorDecorationMargins - the margins given by the decorator rotator.
	 * @param underlay - the underlay image provided by the decorator (or null)
	 * @param mask - the mask image provided by the decorator (or null)
	 * @param overlay - the overlay image provided by the decorator (or null)
	 * @return true when the point lies within the decorator, false otherwise.
	 */
	public boolean rotatedDecoratorContains(int width, int height, Point localPoint, Insets rotatorDecorationMargins, BufferedImage underlay, BufferedImage mask, BufferedImage overlay) {
		boolean inside = false;
		// With no rotator margins the point is always reported outside.
		if (rotatorDecorationMargins != null) {
			// Strict comparisons exclude points lying exactly on the outer edge.
			inside =
			localPoint.x > -rotatorDecorationMargins.left &&
			localPoint.x < width + rotatorDecorationMargins.right &&
			localPoint.y > -rotatorDecorationMargins.top &&
			localPoint.y < height + rotatorDecorationMargins.bottom;
		}
		if (inside) {
			// Images cover the whole layer including margins, so the point is shifted by the left
			// and top margins.
			Point layerPoint = new Point(localPoint.x + rotatorDecorationMargins.left, localPoint.y + rotatorDecorationMargins.top);
			boolean underlayHit = underlay != null && GraphicsUtil.hitTestImage(underlay, layerPoint);
			boolean maskHit = false;
			if (mask != null) {
				maskHit = mask != null && GraphicsUtil.hitTestImage(mask, layerPoint);
			}
			boolean overlayHit = overlay != null && GraphicsUtil.hitTestImage(overlay, layerPoint);
			// With no images to test, the rectangle check alone decides.
			if (underlay == null && mask == null && overlay == null) {
				return inside;
			}
			return underlayHit || maskHit || overlayHit;
		}
		return false;
	}

	static public Insets getDecorationsLayersMarginsInPixels(Decorator decorator, Decorator secondDecorator, BoundingBox boundingBox, double pixelPerPointScale) {
		// Returns null only when both decorators are absent; callers must handle that.
		if (decorator == null && secondDecorator == null) {
			return null;
		}
		Insets decoratorMargins = new Insets(0,0,0,0);
		Insets titleDecoratorMargins = new Insets(0,0,0,0);
		if (decorator != null) {
			decoratorMargins = decorator.getLayersMarginsInPixels(boundingBox,pixelPerPointScale);
		}
		if (secondDecorator != null) {
			titleDecoratorMargins = secondDecorator.getLayersMarginsInPixels(boundingBox, pixelPerPointScale);
		}

		// Each side takes the larger of the two margins, so left margins of 10 and 4 give 10.
		return new Insets(
				Math.max(decoratorMargins.top, titleDecoratorMargins.top),
				Math.max(decoratorMargins.left, titleDecoratorMargins.left),
				Math.max(decoratorMargins.bottom,titleDecoratorMargins.bottom),
				Math.max(decoratorMargins.right, titleDecoratorMargins.right));
	}

	static public BoundingBox getDecorationsLayersDimensionInPixels(Decorator decorator, Decorator secondDecorator, BoundingBox placeHolderBB, double pixelPerPointScale) {
		if (decorator == null && secondDecorator == null) {
			// Unlike the margin method, the case with no decorators still returns a box rather
			// than null.
			return new BoundingBox(placeHolderBB,pixelPerPointScale);
		}
		Insets decoratorMargins = new Insets(0,0,0,0);
		Insets titleDecoratorMargins = new Insets(0,0,0,0);
		BoundingBox bb = placeHolderBB;
		if (decorator != null) {
			decoratorMargins = decorator.getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
			// Only the first decorator may constrain the box; the second contributes margins only.
			bb = decorator.constrainBoundingBox(placeHolderBB);
		}
		if (secondDecorator != null) {
			titleDecoratorMargins = secondDecorator.getLayersMarginsInPixels(placeHolderBB, pixelPerPointScale);
		}
		// Here the two decorators' margins are summed, not maximised, and the result is not
		// rounded.
		double width = bb.getWidth() *pixelPerPointScale + decoratorMargins.left + decoratorMargins.right + titleDecoratorMargins.left + titleDecoratorMargins.right;
		double height = bb.getHeight() *pixelPerPointScale + decoratorMargins.top + decoratorMargins.bottom + titleDecoratorMargins.top + titleDecoratorMargins.bottom;
		return new BoundingBox(0,0,width,height);
	}


	/*
	 * When builder used by a decorator, the decorator's name is added as a prefix of the key, so that each decorator uses a different space in cache
	 * However, if a specific implementation needs to extend that cache space (include more information, e.g. colors) it can override this method.
	 */
	public String getImageCacheKeySuffix(String assetName) {
		return assetName;
	}

	public interface Builder extends BuilderPlugin {
	}

	/*
	 * Cache of decorator layer images, evicting the oldest entries when the pixel limit would be exceeded.
	 */
	public static class ImageCache {
		private static final Logger logger = Log.getLogger();

		final int SMALL_IMAGE_MAX_SIZE = 800;

		/**
		 * The default is 10,485,760 pixels; the static block below replaces it from config at
		 * class load, and the value is shared by every instance.
		 */
		static int maxPixelsInCache = 10<<20; // default value

		public int getMaxPixelsInCache() {
			return maxPixelsInCache;
		}

		public void setMaxPixelsInCache(int maxPixelsInCache) {
			ImageCache.maxPixelsInCache = maxPixelsInCache;
		}

		Map<String,BufferedImage> cache = Collections.synchronizedMap(new HashMap<String, BufferedImage>());
		/**
		 * Keys in insertion order; the head is the oldest entry and is evicted first.
		 */
		LinkedList<String> cacheHistory = new LinkedList<String>();

		static {
			maxPixelsInCache = Config.getInt("decorators.cache.max_pixels_in_cache");
		}

		public ImageCache() {
		}

		public BufferedImage getImage(String key) {
			String fullKey = key;
			// In Tomcat mode every lookup, put and remove applies the same path prefix, so callers
			// always pass the unprefixed key.
			if (Application.isTomcatMode()) {
				fullKey =  Application.getPluginsDynamicAssetsPath() + key; //Prefix key with full local path of decorator cache dynamic assets in plugins directory
			}

			BufferedImage image = cache.get(fullKey);
			return image;
		}

		public synchronized void clearAllImages() {
			cache.clear();
			cacheHistory.clear();
		}

		public synchronized void putImage(String key, BufferedImage image) {
			String fullKey = key;
			if (Application.isTomcatMode()) {
				fullKey =  Application.getPluginsDynamicAssetsPath() + key; //Prefix key with full local path of decorator cache dynamic assets in plugins directory
			}
			int cacheSizeInPixels = getCacheSizeInPixels();
			int imageSizeInPixels = image.getWidth() * image.getHeight();
			// clean cache items if adding this one will exceed the maximum size
			if (cacheSizeInPixels + imageSizeInPixels > getMaxPixelsInCache()) {
				if (logger.isTraceEnabled()) {
					// Sizes in log lines assume 4 bytes per pixel.
					logger.trace(String.format("Removing items from cache before adding '%s' (%d KB)", fullKey, imageSizeInPixels * 4 / 1024));
					logger.trace(String.format("    Cache size is in pixels is %d (%d MB)", cacheSizeInPixels, cacheSizeInPixels * 4 / 1024 / 1024));
					for (String s : cacheHistory) {
						BufferedImage bufferedImage = cache.get(s);
						logger.trace(String.format("        %s (%d KB)", s, bufferedImage.getWidth() * bufferedImage.getHeight() * 4 / 1024));
					}
				}
				// Oldest entries are evicted one at a time, summing all cached images again after
				// each removal, until the new image fits.
				while (cacheSizeInPixels + imageSizeInPixels > getMaxPixelsInCache() && !cacheHistory.isEmpty()) {
					String first = cacheHistory.getFirst();
					cache.remove(first);
					cacheHistory.removeFirst();
					cacheSizeInPixels = getCacheSizeInPixels();
					if (logger.isTraceEnabled()) {
						logger.trace(String.format("    Cache size in pixels is now %d (%d MB) and will be (%d MB) after adding image", cacheSizeInPixels, cacheSizeInPixels * 4 / 1024 / 1024, (cacheSizeInPixels + imageSizeInPixels) * 4 / 1024 / 1024));
					}
				}
			}
			cache.put(fullKey, image);
			cacheHistory.remove(fullKey);
			cacheHistory.addLast(fullKey);
			if (logger.isTraceEnabled()) {
				cacheSizeInPixels = getCacheSizeInPixels();
				logger.trace(String.format("Cache size in pixels is now %d (%d MB)", cacheSizeInPixels, cacheSizeInPixels * 4 / 1024 / 1024));
			}
		}

		public synchronized int getCacheSizeInPixels() {
			int size = 0;
			Collection<BufferedImage> imageCollection = cache.values();
			for (BufferedImage bufferedImage : imageCollection) {
				size += (bufferedImage.getWidth() * bufferedImage.getHeight());
			}
			return size;
		}

		public synchronized void removeImage(String key) {
			String fullKey = key;
			if (Application.isTomcatMode()) {
				fullKey =  Application.getPluginsDynamicAssetsPath() + key; //Prefix key with full local path of decorator cache dynamic assets in plugins directory
			}
			cache.remove(fullKey);
			cacheHistory.remove(fullKey);
		}

		public BufferedImage getImage(String key, Class<?> clazz, String resourcePath) {
			String fullKey = key;
			if (Application.isTomcatMode()) {
				fullKey =  Application.getPluginsDynamicAssetsPath() + key; //Prefix key with full local path of decorator cache dynamic assets in plugins directory
			}
			BufferedImage image = cache.get(fullKey);
			if (image == null) {
				image = GraphicsUtil.loadCompatibleImage(clazz, resourcePath);
				// The unprefixed key is passed because putImage applies the prefix itself.
				putImage(key, image);
			}
			return image;
		}

		public BufferedImage getLayerImage(Decorator deco, String keySuffix, String resourcePath, boolean fullQuality) {
			return getLayerImage(deco, null, keySuffix, resourcePath, fullQuality, false);
		}

		/*
		 * If Decorator.isOverrideAlwaysCacheImage() is set to true, fullQuality will be always cached, regardless with the given cache key.
		 */
		public BufferedImage getLayerImage(Decorator deco, File basePath, String keySuffix, String resourcePath, boolean fullQuality, boolean alwaysCacheImage) {

			// Keys are the decorator's serialization name, a dash, then the suffix, giving each
			// decorator its own key space.
			String key = deco.getBuilderSerializationName() + "-" + keySuffix;
			Class<?> clazz = deco.getClass();
			BufferedImage image = getImage(key);
			//Check if image is already loaded to cache
			if (image == null) {
				//Image is not found in cache, check if the caller needs fullQuality image
				if (fullQuality) {
					//Caller needs full quality image, check if alwaysCacheImage is set to true, i.e must always use cache (not for proxy)
					try {
						// Full-quality images are cached only when the caller or the thread
						// override asks; otherwise they are reloaded on every call and never
						// stored.
						if (alwaysCacheImage || isOverrideAlwaysCacheImage() ) {
							//The image must go through cache first
							image = getImage(key);
							if (image == null) {
								image = deco.loadResource(resourcePath);
								putImage(key, image);
							}
						} else {
							//Load the image directly without caching it
							image = deco.loadResource(resourcePath);
						}
					} catch (Exception e) {
						// Without a base path there is no file fallback, and null is returned.
						if (basePath == null) {
							logger.error("Failed loading Decorator resource -- " + clazz.getName() + " -- " + resourcePath, e);
							return null;
						}

						//If loading resource failed, try to load as file
						logger.info("Failed loading Decorator resource -- " + clazz.getName() + " -- " + resourcePath, e);
						logger.info("Loading resource as file...");

						try {
							File resourceFile = new File(basePath, resourcePath);
							image = ImageIO.read(resourceFile);
							// The file fallback obeys the same caching rule as the resource path.
							if (alwaysCacheImage || isOverrideAlwaysCacheImage()) {
								putImage(key, image);
							}
						} catch (Exception e2) {
							logger.error("Failed loading Decorator resource as file -- " + clazz.getName() + " -- " + resourcePath, e2);
							return null;
						}
					}
				} else {
					File proxyFile = null;
					// When the testing property is set the proxy directory is neither read nor
					// written.
					if (!testing) {
						String projectProxyDirName = Utilities.getProjectProxyDir(CommandFactory.getBook().getProjectName());
						File projectProxyDir = new File(projectProxyDirName);

						// The plugin version is part of the proxy file name, so a new plugin
						// version does not reuse old proxies.
						String pluginVersion = Plugins.instance().getPluginVersion(deco.getBuiltBy());
						// PNG keeps the alpha channel; other formats are stored as JPEG at quality
						// 0.8.
						if (resourcePath.endsWith(".png")) {  //If decoration is a PNG file which has alpha channel we save it as PNG
							proxyFile = new File(projectProxyDir, String.format("deco-%s-v%s.m.png", key, pluginVersion));
						} else {
							proxyFile = new File(projectProxyDir, String.format("deco-%s-v%s.m.jpg", key, pluginVersion));
						}
						//Use proxy files if they exist
						try {
							image = JPEGManipulation.readBufferedImageWithException(proxyFile);
						} catch (Exception e) {
							logger.error("Failed loading Decorator from proxy directory, trying to load from resources -- " + proxyFile.getAbsolutePath(), e);
							image=null;
						}
					}
					if (image == null) {
						BufferedImage loadedImage = null;
						try {
							loadedImage = deco.loadResource(resourcePath);
							if (loadedImage == null) {
								throw new IOException("Unreadable image resource " + resourcePath);
							}
						} catch (Exception e) {
							if (basePath == null) {
								logger.error("Failed loading Decorator resource -- " + clazz.getName() + " -- " + resourcePath, e);
								return null;
							}

							//If loading resource failed, try to load as file
							logger.info("Failed loading Decorator resource -- " + clazz.getName() + " -- " + resourcePath);
							logger.info("Loading resource as file...");

							try {
								File resourceFile = new File(basePath, resourcePath);
								loadedImage = ImageIO.read(resourceFile);
								if (loadedImage == null) {
									throw new IOException("Unreadable image file " + resourceFile.getAbsolutePath());
								}
							} catch (Exception e2) {
								logger.error("Failed loading Decorator resource as file -- " + clazz.getName() + " -- " + resourcePath, e2);
								return null;
							}
						}

						// Images within 800x800 are kept as loaded; larger ones are passed to
						// createThumbnail with an 800 limit.
						if (loadedImage.getWidth() <= SMALL_IMAGE_MAX_SIZE && loadedImage.getHeight() <= SMALL_IMAGE_MAX_SIZE) {
							image = loadedImage;
						} else {
							image = GraphicsUtil.createThumbnail(loadedImage, SMALL_IMAGE_MAX_SIZE);
						}
						// A proxy file is written only when a base path was given.
						if (!testing && basePath != null) {
							if (resourcePath.endsWith(".png")) {
								JPEGManipulation.saveAsPNG(image, proxyFile);
							} else {
								JPEGManipulation.saveAsJPEG(proxyFile, image, 0.8f);
							}
						}
					}

					// Medium-quality images are always cached, whether read from a proxy or
					// freshly loaded.
					putImage(key, image);
				}
			}
			return image;
		}
	}

	/*
	 * Loads an image resource relative to the decorator's class.
	 */
	protected BufferedImage loadResource(String resourcePath) throws IOException {
		// The path resolves against the concrete subclass's package unless it starts with a slash.
		InputStream in = this.getClass().getResourceAsStream(resourcePath);
		try {
			BufferedImage loadedImage = ImageIO.read(in);
			return loadedImage;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * One cache shared by all decorators, so its pixel limit applies across all of them together.
	 */
	public static ImageCache staticImageCache = new ImageCache();
}

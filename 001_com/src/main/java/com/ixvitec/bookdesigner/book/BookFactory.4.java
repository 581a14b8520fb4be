package com.ixvitec.bookdesigner.book;
import com.ixvitec.bookdesigner.enums.EnumTextEncoding;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.util.Log;
import com.room4me.xml.Node;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.apache.log4j.Logger;

public abstract class BookFactory {
	private static final Logger logger = Log.getLogger();
	public enum SaveType
	{
		save,
		export
	}
	private static Photo parsePhotoNode(Node node, PhotoTray photoTray) {
		// imagefileid is parsed even in clipart mode, so the attribute must be present and numeric
		// or parseInt throws.
		int id = Integer.parseInt(node.getAttributeValue("id"));
		double outputDPI = Double.parseDouble(node.getAttributeValue("output_dpi"));
		int imagefileid = Integer.parseInt(node.getAttributeValue("imagefileid"));
		String clipartModeAttribute = node.getAttributeValue("clipart_mode");
		// A missing attribute counts as false.
		boolean clipartMode =  (clipartModeAttribute != null) && Boolean.parseBoolean(clipartModeAttribute);
		String clipartWantsShadowAttribute = node.getAttributeValue("clipart_wants_shadow");
		boolean clipartWantsShadow =  (clipartWantsShadowAttribute != null) && Boolean.parseBoolean(clipartWantsShadowAttribute);
		final Map<String, String> metadata = parseMetadataNode(node);

		final DecoratorPrintLayers decoratorPrintLayers = new DecoratorPrintLayers();
		decoratorPrintLayers.parseDecoratorExportedForPrint(node, photoTray);

		final Photo photo;
		// Clipart photos never get an image file and are never hidden. Only non-clipart photos
		// look up the tray by imagefileid.
		if (decoratorPrintLayers.containsInfo()) {
			if (clipartMode)
				photo = new Photo(id, null, decoratorPrintLayers.maskFile, decoratorPrintLayers.underlayFile, decoratorPrintLayers.overlayFile, decoratorPrintLayers.layersOffset, decoratorPrintLayers.constrainedBoundingBox  ,decoratorPrintLayers.titleUnderlayFile ,decoratorPrintLayers.titleOverlayFile,decoratorPrintLayers.titleLayersOffset ,outputDPI, decoratorPrintLayers.layersOutputDPI, clipartMode, clipartWantsShadow, metadata, false);
			else
				photo = new Photo(id, photoTray.getImageFile(imagefileid), decoratorPrintLayers.maskFile, decoratorPrintLayers.underlayFile, decoratorPrintLayers.overlayFile, decoratorPrintLayers.layersOffset, decoratorPrintLayers.constrainedBoundingBox , decoratorPrintLayers.titleUnderlayFile ,decoratorPrintLayers.titleOverlayFile,decoratorPrintLayers.titleLayersOffset ,outputDPI, decoratorPrintLayers.layersOutputDPI, clipartMode, clipartWantsShadow, metadata, photoTray.isImageHidden(imagefileid));
		}
		else if (clipartMode) {
			photo = new Photo(id, null, outputDPI, metadata, false);
		}
		else
			photo = new Photo(id, photoTray.getImageFile(imagefileid),outputDPI, metadata, photoTray.isImageHidden(imagefileid));

		Node czDataNode = node.getNode("CropZoomData");
		if (czDataNode != null) {
			ArrayList<Node> czDataNodeList = czDataNode.getChildNodesList();

			// Each child records the placement for one aspect ratio. All six attributes are
			// required.
			for (Node data : czDataNodeList) {
				double aspectRatio = Double.parseDouble(data.getAttributeValue("ratio"));
				double zoomFactor = Double.parseDouble(data.getAttributeValue("zoom"));
				double relativex = Double.parseDouble(data.getAttributeValue("x"));
				double relativey = Double.parseDouble(data.getAttributeValue("y"));
				double imgWidth = Double.parseDouble(data.getAttributeValue("w"));
				double imgHeight = Double.parseDouble(data.getAttributeValue("h"));
				photo.setRelativeLocation(aspectRatio, relativex, relativey, imgWidth, imgHeight, zoomFactor);
			}
		}
		
		Node ipDataNode = node.getNode("ImageProcessingData");
		if (ipDataNode != null) {
			ArrayList<Node> ipDataNodeList = ipDataNode.getChildNodesList();

			for (Node data : ipDataNodeList) {
				final String nodeName = data.getName();
				if (nodeName.equals("Flip")) {
					// Only a Flip whose text trims to "true" in any case flips the photo. Other
					// ImageProcessingData children are ignored.
					if ((data.getText() != null && data.getText().trim().toLowerCase().equals("true")) ) {
						photo.flip();
					}
				}
			}
		}
		

		return photo;
	}
	private static int parseIntDefaultZero(String text) {
		// Missing text gives 0, and non-numeric text throws NumberFormatException.
		return (text!=null)?Integer.parseInt(text):0;
	}
	private static BasicCaption parseBasicCaptionNode(Node node, PhotoTray photoTray) {
		
		String text = null; 
		String defaultText = null;
		ArrayList<CaptionLine> linesArray = new ArrayList<CaptionLine>();
		ArrayList<CaptionLine> defaultTextLinesArray = new ArrayList<CaptionLine>();
		int id = Integer.parseInt(node.getAttributeValue("id"));
		String fontname = node.getAttributeValue("name");
		String sizeAttr = node.getAttributeValue("size");
		// -1 marks a missing size. Alignment below uses the same convention.
		int fontsize = sizeAttr!=null?Integer.parseInt(sizeAttr, 10):-1;
		String alignmentAttr = node.getAttributeValue("alignment");
		int alignment = alignmentAttr!=null?Integer.parseInt(alignmentAttr, 10):-1;
		String vertAlignmentAttr = node.getAttributeValue("vertalign");
		// A missing vertalign attribute leaves the alignment null.
		EnumVertAlignment vertalign = vertAlignmentAttr!=null?EnumVertAlignment.get(vertAlignmentAttr):null;
		String saveEvenIfEmptyAttr = node.getAttributeValue("save_even_if_empty");
		// Only the exact lowercase "true" enables it.
		boolean saveEvenIfEmpty = saveEvenIfEmptyAttr!=null?saveEvenIfEmptyAttr.equals("true"):false;
		Color fontcolor = Color.black;
		Node colorNode = node.getNode("Color");
		if (colorNode!=null) {
			fontcolor = parseColor(colorNode);
		}
		final Map<String, String> metadata = parseMetadataNode(node);
		BasicCaption.BoxAttr boxAttr = null;
		Node boxAttrNode = node.getNode("BoxAttr");
		if (boxAttrNode!=null) {
			// The flag is the presence of a BlackHairline child, not its content.
			boolean blackOutline = boxAttrNode.getNode("BlackHairline")!=null;
			// This is null when BoxAttr has no Color child.
			Color boxColor = parseColor(boxAttrNode.getNode("Color"));
			boxAttr = new BasicCaption.BoxAttr(boxColor, blackOutline);
		}

		ArrayList<Node> nodes = node.getChildNodesList();
		for (Node cnode : nodes)
		{
			if (cnode.getName().equals("Text")) {
				text = cnode.getText();
				// This throws only for a Text element with no content. A caption with no Text
				// child leaves text null without error.
				if (text==null) {
					throw new XmlParseException("Invalid book xml: <BasicCaption> without <Text>");
				}
			}
			if (cnode.getName().equals("DefaultText")) {
				defaultText = cnode.getText();
			}
			if (cnode.getName().equals("Line"))
			{
				String textline =  cnode.getText();
				float liney = Float.parseFloat(cnode.getAttributeValue("y"));
				float lineheight =  Float.parseFloat(cnode.getAttributeValue("h"));
				// A Line without text is skipped, but its y and h must still parse.
				if (textline!=null) {
					linesArray.add(new CaptionLine(textline, liney, lineheight));
				}
			}
			if (cnode.getName().equals("DefaultTextLine"))
			{
				String textline =  cnode.getText();
				float liney = Float.parseFloat(cnode.getAttributeValue("y"));
				float lineheight =  Float.parseFloat(cnode.getAttributeValue("h"));
				if (textline!=null) {
					defaultTextLinesArray.add(new CaptionLine(textline, liney, lineheight));
				}
			}
		}

		final DecoratorPrintLayers decoratorPrintLayers = new DecoratorPrintLayers();
		decoratorPrintLayers.parseDecoratorExportedForPrint(node, photoTray );

		// Empty lists become null arrays, not empty ones.
		CaptionLine[] lines = linesArray.size()>0?linesArray.toArray(new CaptionLine[linesArray.size()]):null;
		CaptionLine[] defaultTextLines = defaultTextLinesArray.size()>0?defaultTextLinesArray.toArray(new CaptionLine[defaultTextLinesArray.size()]):null;
		if (decoratorPrintLayers.containsInfo())
			return new BasicCaption(id, text, lines, defaultText, defaultTextLines,fontname, fontsize, fontcolor, alignment, vertalign, boxAttr, decoratorPrintLayers.underlayFile, decoratorPrintLayers.textImageFile, decoratorPrintLayers.overlayFile, decoratorPrintLayers.layersOffset, decoratorPrintLayers.constrainedBoundingBox, decoratorPrintLayers.layersOutputDPI,saveEvenIfEmpty, metadata);
		else
			return new BasicCaption(id, text, lines, defaultText, defaultTextLines, fontname, fontsize, fontcolor, alignment, vertalign, boxAttr,saveEvenIfEmpty, metadata);

	}

	private static void appendBoundingBoxXmlTag(StringBuffer xmlString, BoundingBox bbox) {
		// A null buffer or box writes nothing.
		if (xmlString==null || bbox==null)
			return;
		TagHelper t = new TagHelper(xmlString, "BB");
		// Locale.US forces a '.' decimal separator, which Double.parseDouble in parseBoundingBox
		// requires whatever the default locale is.
		t.addAttribute("x", String.format(Locale.US, "%1.3f", bbox.getX()));
		t.addAttribute("y",String.format(Locale.US, "%1.3f", bbox.getY()));
		t.addAttribute("w",String.format(Locale.US, "%1.3f", bbox.getWidth()));
		t.addAttribute("h",String.format(Locale.US, "%1.3f", bbox.getHeight()));
		// An angle of exactly 0 is omitted, and parseBoundingBox reads a missing angle back as
		// 0.0.
		if (bbox.getAngle() != 0.0)
			t.addAttribute("angle", String.format(Locale.US, "%1.4f", bbox.getAngle()));
		t.writeEmpty();
	}

	private static BoundingBox parseBoundingBox(Node node) {
		double x = Double.parseDouble(node.getAttributeValue("x"));
		double y = Double.parseDouble(node.getAttributeValue("y"));
		double width = Double.parseDouble(node.getAttributeValue("w"));
		double height = Double.parseDouble(node.getAttributeValue("h"));
		double rad = 0.0;
		String radStr = node.getAttributeValue("angle");
		if (radStr != null) {
			rad = Double.parseDouble(radStr);
		}
		return new BoundingBox(x, y, width, height, rad);
	}
	
	/**
	 * A null node returns null. Alpha is optional and defaults to opaque. Components outside
	 * 0..255 make Color throw IllegalArgumentException.
	 */
	public static Color parseColor(Node node) {
		if (node!=null) {
			int red = Integer.parseInt(node.getAttributeValue("r"));
			int green = Integer.parseInt(node.getAttributeValue("g"));
			int blue = Integer.parseInt(node.getAttributeValue("b"));
			String alphaStr = node.getAttributeValue("a");
			if (alphaStr!=null) {
				return new Color(red, green, blue, Integer.parseInt(alphaStr));
			}
			else {
				return new Color(red, green, blue);
			}
		}
		else {
			return null;
		}
	}

	/**
	 * The first constructor describes an exported photo file. The other two describe decorator
	 * layers, the last one with text.
	 */
	private static class ExportedPhotoInfo {
		/**
		 * Only photoTrayID and hasBeenAddedToTheTray are mutable.
		 */
		public int photoTrayID;  //not final: may be reassigned on an existing instance
		public final String photoFileName;
		public final String trayName;
		public final double dpi;
		public final BoundingBox bb;
		public final boolean imageProcessed;
		public final boolean fullBleed;
		public final Rectangle croppedBounds;
		public final String decoName;
		public final String decoInitData;
		public final String text;
		public final Insets decoMargins;
		public final String decoLayerName;
		public boolean hasBeenAddedToTheTray;

		private ExportedPhotoInfo(int photoTrayID, String fileName, String trayName, double dpi,
		                          BoundingBox bb, boolean imageProcessed, boolean fullBleed, Rectangle croppedBounds) {
			this.photoTrayID = photoTrayID;
			this.photoFileName = fileName;
			this.trayName = trayName;
			this.dpi = dpi;
			this.bb = bb;
			this.imageProcessed = imageProcessed;
			this.fullBleed = fullBleed;
			this.croppedBounds = croppedBounds;
			this.decoName = null;
			this.decoInitData = null;
			this.text = null;
			this.decoMargins =null;
			this.decoLayerName =null;
		}

		private ExportedPhotoInfo(int photoTrayID, String trayName, double dpi, BoundingBox bb, String decoName,
		                          String decoInitData, Insets decoMargins, String decoLayerName) {
			this.photoTrayID = photoTrayID;
			this.photoFileName = null;
			this.trayName = trayName;
			this.dpi = dpi;
			this.bb = bb;
			this.imageProcessed = false;
			this.fullBleed = false;
			this.croppedBounds = null;
			this.decoName = decoName;
			this.decoInitData = decoInitData;
			this.text = null;
			this.decoMargins = decoMargins;
			this.decoLayerName = decoLayerName;
		}

		private ExportedPhotoInfo(int photoTrayID, String trayName, double photoDPI, BoundingBox bb, String decoName,
		                          String decoInitData, String text, Insets decoMargins, String decoLayerName) {
			this.photoTrayID = photoTrayID;
			this.photoFileName = null;
			this.trayName = trayName;
			this.dpi = photoDPI;
			this.bb = bb;
			this.imageProcessed = false;
			this.fullBleed = false;
			this.croppedBounds = null;
			this.decoName = decoName;
			this.decoInitData = decoInitData;
			this.text = text;
			this.decoMargins = decoMargins;
			this.decoLayerName = decoLayerName;
		}

		/**
		 * All fields are compared except photoTrayID, trayName and hasBeenAddedToTheTray. DPI
		 * matches within 1e-6, and this.bb must be non-null.
		 */
		public boolean canReusePhoto(Object obj) {
			if (obj == this)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ExportedPhotoInfo))
				return false;
			ExportedPhotoInfo other = (ExportedPhotoInfo) obj;
			return Geometry.equalsWithEpsilon(this.dpi, other.dpi, 0.000001) &&
					this.bb.isEqualWithEpsilon(other.bb) &&
					(this.imageProcessed == other.imageProcessed) &&
					(this.fullBleed == other.fullBleed) &&
					((this.croppedBounds == null && other.croppedBounds== null) || (this.croppedBounds != null && this.croppedBounds.equals(other.croppedBounds))) &&
					((this.decoName == null && other.decoName == null) || (this.decoName != null && this.decoName.equals(other.decoName))) &&
					((this.decoInitData == null && other.decoInitData == null) || (this.decoInitData != null && this.decoInitData.equals(other.decoInitData))) &&
					((this.text == null && other.text == null) || (this.text != null && this.text.equals(other.text))) &&
					((this.decoMargins == null && other.decoMargins == null) || (this.decoMargins != null && this.decoMargins.equals(other.decoMargins))) &&
					((this.photoFileName == null && other.photoFileName == null) || (this.photoFileName != null && this.photoFileName.equals(other.photoFileName))) &&
					((this.decoLayerName == null && other.decoLayerName == null) || (this.decoLayerName != null && this.decoLayerName.equals(other.decoLayerName)));
		}

	}

	/**
	 * The text must match exactly, including "symplified_chinese" as spelled. Anything else, or
	 * null, gives null.
	 */
	private static EnumTextEncoding getEncoding(String encodingtext) {
		EnumTextEncoding encoding=null;
		if ("european".equals(encodingtext)) {
			encoding = EnumTextEncoding.EUROPEAN;
		}
		else if ("japanese".equals(encodingtext)) {
			encoding = EnumTextEncoding.JAPANESE;
		}
		else if ("korean".equals(encodingtext)) {
			encoding = EnumTextEncoding.KOREAN;
		}
		else if ("symplified_chinese".equals(encodingtext)) {
			encoding = EnumTextEncoding.SIMPLIFIED_CHINESE;
		}
		else if ("traditional_chinese".equals(encodingtext)) {
			encoding = EnumTextEncoding.TRADITIONAL_CHINESE;
		}
		else {
			encoding = null;
		}
		return encoding;
	}
	
	private static String getPageLayouts(String projectName, String filenameNoPath) {
		File file = null;
		// The file name is appended to the directory string with no separator added.
		final File projectLayouts = new File(Utilities.getProjectHomeDir(projectName) + filenameNoPath);

		// A project copy of the layouts file takes precedence over the one in the application data
		// directory.
		if (projectLayouts.exists()) {
			file =  projectLayouts;
			logger.info("saving using the project template file");
		}
		else {
			file = new File(Utilities.getSoftwareAppDataDir() + filenameNoPath);
			logger.info("saving using the main template file");
		}
		
		String layoutStr = getPageLayoutsZip(file);
		return layoutStr;
	}

	/**
	 * Calculate bounds for photograph to crop
	 *
	 * @param photo
	 * @param pageWidth (scaled)
	 * @param imagePixelWidth
	 * @param imagePixelHeight
	 * @param fullBleed
	 * @return
	 *  if fullBleed, the legacy computation is used
	 */
	private static Rectangle computeCropBounds(Photo photo, int pageWidth, int imagePixelWidth, int imagePixelHeight, boolean fullBleed) {
		// Full-bleed crops go to the legacy computation, so inside legacyComputeCropBounds the
		// fullBleed flag is always true when called from here.
		if (fullBleed) {
			return legacyComputeCropBounds(photo, pageWidth, imagePixelWidth, imagePixelHeight, fullBleed);
		}
		double photoWidth = photo.getWidth();
		double aspectRatio = photo.getPlaceHolderAspectRatio();
		
		// The scales convert image units to pixels. For example, 3000 px over an image width of
		// 1500 gives xscale 2, so a relative x of 100 becomes pixel 200.
		double xscale = ((double)imagePixelWidth) / photo.getImageWidth(aspectRatio);
		double yscale = ((double)imagePixelHeight) / photo.getImageHeight(aspectRatio);
		
		Rectangle bounds = new Rectangle();
		
		bounds.x = (int)(photo.getRelativeX(aspectRatio) * xscale);
		bounds.y = (int)(photo.getRelativeY(aspectRatio) * yscale);
		bounds.width = (int)(photoWidth * xscale);

		// Height comes from the width and the placeholder ratio, not from yscale, so the crop
		// keeps the holder's shape. For example, width 600 at ratio 1.5 gives height 400.
		bounds.height = (int)(bounds.width / aspectRatio);
		/// Computed relative height (to keep aspect ratio)
		
		
		if (bounds.x + bounds.width > imagePixelWidth) {
			bounds.x = imagePixelWidth - bounds.width;
		}
		if (bounds.y + bounds.height > imagePixelHeight) {
			bounds.y = imagePixelHeight - bounds.height;
		}
		if (bounds.x < 0) { bounds.x = 0; }
		if (bounds.y < 0) { bounds.y = 0; }
		
		return bounds;
	}

	/**
	 * Calculate bounds for photograph to crop
	 *
	 * @param photo
	 * @param pageWidth (scaled)
	 * @param imagePixelWidth
	 * @param imagePixelHeight
	 * @param fullBleed
	 * @return
	 *  if fullBleed, it uses the height of the photoholder
	 */
	private static Rectangle legacyComputeCropBounds(Photo photo, int pageWidth, int imagePixelWidth, int imagePixelHeight, boolean fullBleed) {
		double photoWidth = photo.getWidth();
		double aspectRatio = photo.getPlaceHolderAspectRatio();
		
		double xscale = ((double)imagePixelWidth) / photo.getImageWidth(aspectRatio);
		double yscale = ((double)imagePixelHeight) / photo.getImageHeight(aspectRatio);
		
		Rectangle bounds = new Rectangle();
		
		bounds.x = (int)(photo.getRelativeX(aspectRatio) * xscale);
		// The shift is 1/68 of the image width. For example, a 6800 px image moves the crop 100 px
		// right.
		if (fullBleed) {
			bounds.x += (int) (0.014705882352941176 * imagePixelWidth);  //full bleed shifts the crop right by 1/68 of the image width
		}
		bounds.y = (int)(photo.getRelativeY(aspectRatio) * yscale);
		// A photo wider than the page is cropped to the page width. The rounding here differs from
		// the truncation in the other branch.
		if (photoWidth > pageWidth) {
			bounds.width = (int)Math.round(pageWidth * xscale);
		}
		else {
			bounds.width = (int)(photoWidth * xscale);
		}
		if (fullBleed) {
			// In full bleed the placeholder height is used directly, so the aspect ratio is not
			// enforced.
			bounds.height = (int)(photo.getHeight() * yscale);
		}
		else {
			bounds.height = (int)(bounds.width / aspectRatio);  // Computed relative height (to keep aspect ratio)
		}
		
		if (bounds.x + bounds.width > imagePixelWidth) {
			bounds.x = imagePixelWidth - bounds.width;
		}
		if (bounds.y + bounds.height > imagePixelHeight) {
			bounds.y = imagePixelHeight - bounds.height;
		}
		if (bounds.x < 0) { bounds.x = 0; }
		if (bounds.y < 0) { bounds.y = 0; }
		
		return bounds;
	}

	private static void appendPhotoTrayInnerXml(Project project, StringBuffer photoTrayInnerXml, HashMap<String, Integer> photoTrayMap) {
		// Tray ids start at 1 and are consecutive over the written items only.
		int nextPhotoTrayId = 1;
		project.getPhotoTray().getImageFiles(true);
		Collection<PhotoTray.PhotoTrayItem> photoTrayItems = project.getPhotoTray().getItems();
		for (PhotoTray.PhotoTrayItem photoTrayItem : photoTrayItems) {
			File file = photoTrayItem.getFile();
			if (file != null) {
				String name = file.getName();
				if (name != null) {
					//the internal book-spine image is not saved
					if (!name.equals("spine.jpg")) {
						appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayId, name, photoTrayItem.isHidden(), SaveType.save);
						// With duplicate file names, both tags are written but the map keeps the
						// later id.
						photoTrayMap.put(name, nextPhotoTrayId);
						nextPhotoTrayId++;
					}
				}
			}
		}	
	}
	
	private static void appendMetadataInnerXml(Map<String, String> metadata, StringBuffer metadataInnerXml) {
		Collection<String> keys = metadata.keySet();
		final ArrayList<String> list = new ArrayList<>(keys);
		// Keys are sorted so the same metadata always writes in the same order.
		Collections.sort(list);
		for (String key : list) {
			final String value = metadata.get(key);
			TagHelper t = new TagHelper(metadataInnerXml, "Key");
			t.addAttribute("key",key);
			t.open(false);
			metadataInnerXml.append(value);
			t.close();
		}

	}

	/**
	 * Execute image processing
	 *
	 * @param photo
	 * @param image
	 * @return the processed image
	 */
	private static BufferedImage applyImageProcessing(Photo photo, BufferedImage image) {
		// Flip is the only processing applied. An unflipped photo returns the same image object.
		if (photo.isFlipped()) {
			image = Drawing.flipImageHorizontally(image);
		}
		return image;
	}
}

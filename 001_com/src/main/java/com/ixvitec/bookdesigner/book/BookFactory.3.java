package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.plugins.Buildable;
import com.ixvitec.bookdesigner.plugins.BuilderPlugin;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.util.Log;
import com.room4me.xml.Node;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import org.apache.log4j.Logger;

/**
 * Static helpers that turn parsed book XML nodes into pages, captions and decorators. Integer
 * attributes that are read without a null check throw NumberFormatException when absent or not
 * numeric.
 */
public abstract class BookFactory {
	private static final Logger logger = Log.getLogger();

	/**
	 * Requires an "id" attribute. The boolean attributes count as true only for "true" in any
	 * letter case, and anything else is false. "aligntop" defaults to true when absent; "vertical"
	 * and "on_jacket_spine" default to false.
	 */
	private static CaptionHolder parseCaptionHolderNode(Node node) {
		int id = Integer.parseInt(node.getAttributeValue("id"));
		boolean alignOnTop = true;
		String onTopString = node.getAttributeValue("aligntop");
		if (onTopString != null) {
			alignOnTop = onTopString.toLowerCase().equals("true");
		}

		boolean verticalText = false;
		String verticalString = node.getAttributeValue("vertical");
		if (verticalString != null) {
			verticalText = verticalString.toLowerCase().equals("true");
		}

		boolean onJacketSpine = false;
		String onJacketSpineString = node.getAttributeValue("on_jacket_spine");
		if (onJacketSpineString != null) {
			onJacketSpine = onJacketSpineString.toLowerCase().equals("true");
		}

		BoundingBox bbox = parseBoundingBox(node.getNode("BB"));

		// Vertical captions are turned into jacket spine captions with a fixed, rotated bounding box
		if (verticalText) {
			verticalText = false;
			onJacketSpine = true;
			bbox = new BoundingBox(-284, 289, 594, 34, 1.5707963267948966);
		}

		CaptionDecorator decorator = (CaptionDecorator)parseDecoratorNode(node, "Decorator", CaptionDecorator.class);

		return new CaptionHolder(id, bbox, alignOnTop, onJacketSpine, decorator);
	}

	/**
	 * Only "Page" children are kept, in document order. A node with none gives an empty array, not
	 * null.
	 */
	private static Page[] parsePagesNode(Node node, int width, int height, PhotoTray photoTray) {
		ArrayList<Node> childnodes = node.getChildNodesList();
		ArrayList<Page> result = new ArrayList<Page>(childnodes.size());
		for (Node n : childnodes) {
			if (n.getName().equals("Page")) {
				result.add(parsePageNode(n, width, height, photoTray));
			}
		}
		return result.toArray(new Page[result.size()]);
	}

	private static JacketPage[] parseJacketPagesNode(Node node, int width, int height, PhotoTray photoTray) {
		ArrayList<Node> childnodes = node.getChildNodesList();
		ArrayList<JacketPage> result = new ArrayList<JacketPage>(childnodes.size());

		// Children are picked by Jacket.Part ordinal, so the XML must list the five parts in that
		// enum's order. Extra children are ignored. Fewer than five returns null, which callers
		// must handle.
		if (childnodes.size() >= 5) {
			Node n = childnodes.get(Jacket.Part.back_flap.ordinal());
			// The cast holds because a non-null part makes parsePageNode build a JacketPage. Pages
			// are appended as back flap, back, spine, front, front flap, whatever the ordinals
			// are.
			result.add((JacketPage)parsePageNode(n, Jacket.getFlapWidth(width), height, photoTray, Jacket.Part.back_flap, null));

			n = childnodes.get(Jacket.Part.back.ordinal());
			result.add((JacketPage)parsePageNode(n, Jacket.getFrontBackWidth(width), height, photoTray, Jacket.Part.back, null));

			n = childnodes.get(Jacket.Part.spine.ordinal());
			JacketPage spinePage = (JacketPage)parsePageNode(n, Jacket.getSpineWidth(width), height, photoTray, Jacket.Part.spine, null);
			// If several spine captions carry a box, the last one's color ends up on the page.
			for (PageElement pageElement : spinePage.getPageElements()) {
				if (pageElement instanceof BasicCaption) {
					BasicCaption caption = (BasicCaption)pageElement;
					BasicCaption.BoxAttr boxAttr = caption.getBoxAttr();
					if (boxAttr != null) {
						// The caption box is dropped and its color moves to the spine page
						caption.setBoxAttr(null);
						spinePage.setColor(boxAttr.color);
					}
				}
			}
			result.add(spinePage);

			n = childnodes.get(Jacket.Part.front.ordinal());
			result.add((JacketPage)parsePageNode(n, Jacket.getFrontBackWidth(width), height, photoTray, Jacket.Part.front, null));

			n = childnodes.get(Jacket.Part.front_flap.ordinal());
			result.add((JacketPage)parsePageNode(n, Jacket.getFlapWidth(width), height, photoTray, Jacket.Part.front_flap, null));
		} else {
			logger.error("Error parsing Jacket Pages");
			return null;
		}
		return result.toArray(new JacketPage[result.size()]);
	}

	private static CustomCoverPage[] parseCustomCoverPagesNode(Node node, int width, int height, PhotoTray photoTray) {
		ArrayList<Node> childnodes = node.getChildNodesList();
		ArrayList<CustomCoverPage> result = new ArrayList<CustomCoverPage>(childnodes.size());

		// Same ordinal rule as the jacket, with three parts. All three use the front/back height,
		// and fewer than three children returns null.
		if (childnodes.size() >= 3) {
			Node n = childnodes.get(CustomCover.Part.back.ordinal());
			result.add((CustomCoverPage)parsePageNode(n, CustomCover.getFrontBackWidth(width), CustomCover.getFrontBackHeight(height), photoTray, null, CustomCover.Part.back));

			n = childnodes.get(CustomCover.Part.spine.ordinal());
			CustomCoverPage spinePage = (CustomCoverPage)parsePageNode(n, CustomCover.getSpineWidth(width), CustomCover.getFrontBackHeight(height), photoTray, null, CustomCover.Part.spine);
			for (PageElement pageElement : spinePage.getPageElements()) {
				if (pageElement instanceof BasicCaption) {
					BasicCaption caption = (BasicCaption)pageElement;
					BasicCaption.BoxAttr boxAttr = caption.getBoxAttr();
					if (boxAttr != null) {
						// The caption box is dropped and its color moves to the spine page
						caption.setBoxAttr(null);
						spinePage.setColor(boxAttr.color);
					}
				}
			}
			result.add(spinePage);

			n = childnodes.get(CustomCover.Part.front.ordinal());
			result.add((CustomCoverPage)parsePageNode(n, CustomCover.getFrontBackWidth(width), CustomCover.getFrontBackHeight(height), photoTray, null, CustomCover.Part.front));

		} else {
			logger.error("Error parsing Custom Cover Pages");
			return null;
		}
		return result.toArray(new CustomCoverPage[result.size()]);
	}

	private static Page parsePageNode(Node node, int width, int height, PhotoTray photoTray) {
		return parsePageNode(node, width, height, photoTray, null, null);
	}

	/**
	 * When both parts are given, the jacket part wins and a JacketPage is built. layoutid stays -1
	 * when the attribute is absent.
	 */
	private static Page parsePageNode(Node node, int width, int height, PhotoTray photoTray, Jacket.Part part, CustomCover.Part customCoverPart) {
		int layoutid = -1;
		String layoutIdAttribute = node.getAttributeValue("layoutid");
		if (layoutIdAttribute != null) {
			layoutid = Integer.parseInt(layoutIdAttribute);
		}

		int[] layoutsAllowed = null;
		String layoutsAllowedStr = node.getAttributeValue("layouts_allowed");
		if (layoutsAllowedStr != null) {
			// Items must be bare integers: "1,2,3" parses, but "1, 2" throws NumberFormatException
			// because nothing is trimmed.
			String[] split = layoutsAllowedStr.split(",");
			layoutsAllowed = new int[split.length];
			for (int i = 0; i < split.length; i++) {
				layoutsAllowed[i] = Integer.parseInt(split[i]);
			}
		}

		Color pageColor = parseColor(node.getNode("Color"));
		String pageBackground = null;
		Page.ImageBackgroundType pageBackgroundType = null;
		boolean pageBackgroundFlipped = false;
		Node backgroundNode = node.getNode("Background");
		if (backgroundNode != null) {
			pageBackground = backgroundNode.getAttributeValue("filename");
			// Any type other than "user" means a hue thumbnail. For user images, the filename
			// attribute is kept unless the image file id resolves to a file.
			pageBackgroundType = Page.ImageBackgroundType.PINP_HUE_THUMBNAIL;
			String pageBackgroundStr = backgroundNode.getAttributeValue("type");
			if (pageBackgroundStr != null && pageBackgroundStr.equals("user")) {
				pageBackgroundType = Page.ImageBackgroundType.USER_IMAGE;
				String filenameIdStr = backgroundNode.getAttributeValue("imagefileid");
				if (filenameIdStr != null) {
					int imagefileid = Integer.parseInt(filenameIdStr);
					File imageFile = photoTray.getImageFile(imagefileid);
					if (imageFile != null) {
						pageBackground = imageFile.getName();
					}
				}
			}
			// Flip data may sit under the background node or directly under the page node
			Node ipDataNode = backgroundNode.getNode("ImageProcessingData");
			if (ipDataNode == null) {
				ipDataNode = node.getNode("ImageProcessingData");
			}
			if (ipDataNode != null) {
				ArrayList<Node> ipDataNodeList = ipDataNode.getChildNodesList();
				// Any Flip child reading "true" (trimmed, any case) sets the flag, and nothing
				// clears it.
				for (Node data : ipDataNodeList) {
					if (data.getName().equals("Flip")) {
						if (data.getText() != null && data.getText().trim().toLowerCase().equals("true")) {
							pageBackgroundFlipped = true;
						}
					}
				}
			}
		}

		EnumBorder border = EnumBorder.get(node.getAttributeValue("border"));
		EnumPageShadow shadowStyle = EnumPageShadow.get(node.getAttributeValue("shadow"));
		
		String allowLayoutChangesString = node.getAttributeValue("allow_layout_changes");
		// Absent means true. Unlike the caption flags, this comparison is case-sensitive, so
		// "TRUE" disables changes.
		boolean layoutChangesAllowed = allowLayoutChangesString == null ? true : allowLayoutChangesString.equals("true");

		Decorator decorator = parseDecoratorNode(node, "Decorator", PhotoDecorator.class);
		Map<String, String> metadata = parseMetadataNode(node);

		// get uuid
		UUID uuid = null;
		String uuidString = node.getAttributeValue("uuid");
		// A malformed uuid throws IllegalArgumentException. A page without one gets a new random
		// id on every load.
		if (uuidString != null) {
			uuid = UUID.fromString(uuidString);
		} else {
			uuid = UUID.randomUUID();
		}

		// Every child is offered to createPageElement, including Color, Background and Decorator
		// nodes. Any child that yields null is dropped.
		ArrayList childnodes = node.getChildNodesList();
		ArrayList<PageElement> bookElementList = new ArrayList<PageElement>(childnodes.size());
		for (ListIterator it = childnodes.listIterator(); it.hasNext();) {
			PageElement element = createPageElement((Node)it.next(), photoTray);
			if (element != null) {
				bookElementList.add(element);
			}
		}

		Page page = null;
		if (part != null) {
			page = new JacketPage(layoutid, bookElementList, width, height, pageColor, layoutsAllowed, pageBackground, pageBackgroundType, border, decorator, shadowStyle, part, uuid, metadata, layoutChangesAllowed);
		} else if (customCoverPart != null) {
			page = new CustomCoverPage(layoutid, bookElementList, width, height, pageColor, layoutsAllowed, pageBackground, pageBackgroundType, border, decorator, shadowStyle, customCoverPart, uuid, metadata, layoutChangesAllowed);
		} else {
			page = new Page(layoutid, bookElementList, width, height, pageColor, layoutsAllowed, pageBackground, pageBackgroundType, border, decorator, shadowStyle, uuid, metadata, layoutChangesAllowed);
		}

		page.setBackgroundFlipped(pageBackgroundFlipped);

		// The back-reference can only be set once the page exists, because the page is built from
		// this same list.
		for (PageElement pageElement : bookElementList) {
			pageElement.setPage(page);
		}
		return page;
	}

	/**
	 * Returns null when the named child is absent, when the plugin builds null, or when the plugin
	 * is unknown in PDF mode. A version lower than the one requested is only logged, and the
	 * installed plugin is still used. A non-numeric version on either side is logged and ignored.
	 */
	private static Decorator parseDecoratorNode(Node node, String nodeNameToParse, Class<?> expectedDecoratorClass) {
		Node decorationsNode = node.getNode(nodeNameToParse);
		if (decorationsNode != null) {
			String name = decorationsNode.getAttributeValue("name");
			String version = decorationsNode.getAttributeValue("version");
			String initData = null;
			// The first CDATA child holds the plugin's init data
			Vector children = decorationsNode.getChildNodes(32L);
			if (children.size() > 0) {
				Node cdata = (Node)children.get(0);
				initData = cdata.getText();
			}

			// Create the builderPlugin and check the version
			BuilderPlugin builder = Plugins.instance().getPluginWhileLoadingBook(name);
			if (builder != null) {
				if (version != null) {
					try {
						int versionInt = Integer.parseInt(version);
						String pluginVersion = Plugins.instance()
								.getPluginVersion(builder);
						int pluginVersionInt = Integer.parseInt(pluginVersion);
						if (pluginVersionInt < versionInt) {
							logger.info("Required plugin version not installed... "
									+ name
									+ " current version: "
									+ pluginVersion
									+ " desired version: "
									+ version);
						}
					} catch (NumberFormatException e) {
						logger.error("", e);
					}
				}
				Buildable basePlugin = builder.build(initData);
				if (basePlugin != null) {
					return (Decorator)basePlugin;
				}
			} else {
				if (!Application.isPDFMode()) {
					logger.error(String.format(
							"Error loading referenced PhotoDecorator plugin '%s'. Missing plugin? Skipping.", name));
	
					// To avoid losing info and skipping unimplemented decorations,
					// let's use the PlaceHolder plugins
					if (expectedDecoratorClass.isAssignableFrom(PhotoDecorator.class)) {
						builder = Plugins.instance().getPluginWhileLoadingBook("MissingPhotoDecoPlaceHolder");
					} else if (expectedDecoratorClass.isAssignableFrom(PhotoTitleDecorator.class)) {
						builder = Plugins.instance().getPluginWhileLoadingBook("MissingPhotoTitleDecoPlaceHolder");
					} else if (expectedDecoratorClass.isAssignableFrom(CaptionDecorator.class)) {
						builder = Plugins.instance().getPluginWhileLoadingBook("MissingCaptionPlaceHolder");
					}
					// Asserts run only with -ea. In PDF mode builder stays null here and the
					// method returns null.
					assert builder != null;
				}

				if (builder != null) {
					// Build and initialize separately so the unknown plugin's name and data are kept as-is
					Buildable deco = builder.build(null);
					deco.init(name, initData);
					return (Decorator)deco;
				}
			}
		}
		return null;
	}

	/**
	 * Print-ready layer files and placement for one decorated element. Layer fields may stay null
	 * even when their node exists, if the image file id does not resolve.
	 */
	private static class DecoratorPrintLayers {
		BoundingBox constrainedBoundingBox = null;

		public File maskFile = null;
		public File underlayFile = null;
		public File textImageFile = null;
		public File overlayFile = null;
		public Point layersOffset = new Point(0, 0);
		/**
		 * Overwritten by the output_dpi of any layer node that has one, title layers included, so
		 * the last such node read wins.
		 */
		public double layersOutputDPI = Application.getDefaultDpiForDecoratorsPrintOutput();

		public File titleUnderlayFile = null;
		public File titleOverlayFile = null;
		public Point titleLayersOffset = new Point(0, 0);

		/**
		 * Mask, Underlay, TextImage and Overlay all write the same layersOffset, so the last
		 * present node in that order sets it, and missing offsets become 0. The two title nodes
		 * share titleLayersOffset in the same way. Each present node must carry an "imagefileid".
		 */
		private void parseDecoratorExportedForPrint(Node node, PhotoTray photoTray) {
			Node decoratorConstrainedBoundingBoxNode = node.getNode("DecoratorConstrainedBB");
			if (decoratorConstrainedBoundingBoxNode != null) {
				constrainedBoundingBox = parseBoundingBox(decoratorConstrainedBoundingBoxNode);
			}

			Node maskNode = node.getNode("Mask");
			if (maskNode != null) {
				int maskFileID = Integer.parseInt(maskNode.getAttributeValue("imagefileid"));
				int offsetX = parseIntDefaultZero(maskNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(maskNode.getAttributeValue("offset_y"));
				maskFile = photoTray.getImageFile(maskFileID);
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = maskNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node underlayNode = node.getNode("Underlay");
			if (underlayNode != null) {
				int underlayFileID = Integer.parseInt(underlayNode.getAttributeValue("imagefileid"));
				underlayFile = photoTray.getImageFile(underlayFileID);
				int offsetX = parseIntDefaultZero(underlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(underlayNode.getAttributeValue("offset_y"));
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = underlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node textImageNode = node.getNode("TextImage");
			if (textImageNode != null) {
				int textImageFileID = Integer.parseInt(textImageNode.getAttributeValue("imagefileid"));
				textImageFile = photoTray.getImageFile(textImageFileID);
				int offsetX = parseIntDefaultZero(textImageNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(textImageNode.getAttributeValue("offset_y"));
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = textImageNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node overlayNode = node.getNode("Overlay");
			if (overlayNode != null) {
				int overlayFileID = Integer.parseInt(overlayNode.getAttributeValue("imagefileid"));
				overlayFile = photoTray.getImageFile(overlayFileID);
				int offsetX = parseIntDefaultZero(overlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(overlayNode.getAttributeValue("offset_y"));
				layersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = overlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node titleUnderlayNode = node.getNode("TitleUnderlay");
			if (titleUnderlayNode != null) {
				int udnerlayFileID = Integer.parseInt(titleUnderlayNode.getAttributeValue("imagefileid"));
				titleUnderlayFile = photoTray.getImageFile(udnerlayFileID);
				int offsetX = parseIntDefaultZero(titleUnderlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(titleUnderlayNode.getAttributeValue("offset_y"));
				titleLayersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = titleUnderlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}

			Node titleOverlayNode = node.getNode("TitleOverlay");
			if (titleOverlayNode != null) {
				int overlayFileID = Integer.parseInt(titleOverlayNode.getAttributeValue("imagefileid"));
				titleOverlayFile = photoTray.getImageFile(overlayFileID);
				int offsetX = parseIntDefaultZero(titleOverlayNode.getAttributeValue("offset_x"));
				int offsetY = parseIntDefaultZero(titleOverlayNode.getAttributeValue("offset_y"));
				titleLayersOffset = new Point(offsetX, offsetY);
				String dpiStringValue = titleOverlayNode.getAttributeValue("output_dpi");
				if (dpiStringValue != null) {
					layersOutputDPI = Double.parseDouble(dpiStringValue);
				}
			}
		}

		/**
		 * Offsets and DPI are not considered: only a constrained box or at least one resolved
		 * layer file counts.
		 */
		private boolean containsInfo() {
			return constrainedBoundingBox != null || maskFile != null || underlayFile != null || textImageFile != null || overlayFile != null || titleUnderlayFile != null || titleOverlayFile != null;
		}
	}

}

package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.enums.EnumOrientation;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.util.Log;
import com.room4me.xml.Node;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

public abstract class BookFactory {

	private static final Logger logger = Log.getLogger();

	/**
	 * Photo holders in user layouts keep full bleed only when their box matches this one within
	 * epsilon; every other full-bleed holder there is cleared on parse.
	 */
	private static final BoundingBox PAGE_LAYOUT_1002_FULL_BLEED_FIX_FOR_FREE_STYLE =
		new BoundingBox(-12d, 0d, 816d, 612d);

	/**
	 * Shared by all calls. Each parsePhotoTrayNode call resets it to null, so it lists only the
	 * image ids from the most recent call whose add failed with a non-XML exception. It stays null
	 * when none failed.
	 */
	private static ArrayList<Integer> phototrayParsingProblemIdList ;

	private static PhotoTray parsePhotoTrayNode(Node projectNode, String projectName, File xmlSourceDir, boolean loadOnlyUsedImages) {

		phototrayParsingProblemIdList  = null;

		Node node = projectNode.getNode("PhotoTray");
		if (node == null) {
			throw new XmlParseException("Invalid book xml: no <PhotoTray> node under ROOT node");
		}

		Set<Integer> usedImages = null;

		// Any failure while collecting ids is logged, and the ids gathered so far are kept. The
		// images the scan had not reached yet are then skipped below.
		if (loadOnlyUsedImages) {
			usedImages = new HashSet<Integer>();
			try {
				//load only used images
				Node baseBookNode = projectNode.getNode("Book");
				// Both layouts are scanned: pages under a <Book> node and pages directly under the
				// project node. Customized books are scanned as well, so an image used by any of
				// them is kept.
				if (baseBookNode != null) {
					extractUsedImagesFromNode(baseBookNode.getNode("Pages"), usedImages);
					extractUsedImagesFromNode(baseBookNode.getNode("JacketPages"), usedImages);
					extractUsedImagesFromNode(baseBookNode.getNode("CustomCoverPages"), usedImages);
				}

				Node pagesNode = projectNode.getNode("Pages");
				if (pagesNode != null) {
					extractUsedImagesFromNode(pagesNode, usedImages);
					extractUsedImagesFromNode(projectNode.getNode("JacketPages"), usedImages);
					extractUsedImagesFromNode(projectNode.getNode("CustomCoverPages"), usedImages);
				}

				Node customizedBooksNode = projectNode.getNode("CustomizedBooks");
				if (customizedBooksNode != null) {
					for (Node customizedBookNode : customizedBooksNode.getChildNodesList()) {
						if (customizedBookNode != null && customizedBookNode.getName().equals("Book")) {
							extractUsedImagesFromNode(customizedBookNode.getNode("Pages"), usedImages);
							extractUsedImagesFromNode(customizedBookNode.getNode("JacketPages"), usedImages);
							extractUsedImagesFromNode(customizedBookNode.getNode("CustomCoverPages"), usedImages);
						}
					}
				}

			} catch (Exception e) {
				logger.error("Problem obtaining used image list: ", e);
			}
		}

		PhotoTray photoTray = new PhotoTray();

		ArrayList childnodes = node.getChildNodesList();
		ListIterator it = childnodes.listIterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			if (n.getName().equals("ImageFile")) {

				// A missing or non-numeric id is not caught here and aborts the whole tray parse.
				int id = Integer.parseInt(n.getAttributeValue("id"));

				if (loadOnlyUsedImages && (usedImages == null || !usedImages.contains(id))) {
					continue;
				}

				String filename=n.getAttributeValue("filename");

				boolean hidden = false;
				String hiddenStr = n.getAttributeValue("hidden");
				if (hiddenStr != null) {
					hidden = Boolean.parseBoolean(hiddenStr);
				}

				try {
					photoTray.add(id, projectName, filename, hidden, xmlSourceDir);
				} catch (XmlParseException e) {
					logger.error("Caught XmlParseException : "+e.getMessage());
				} catch (Exception anye) {
					logger.error("parsePhotoTrayNode ERROR: ", anye);
					if (phototrayParsingProblemIdList == null) {
						phototrayParsingProblemIdList = new ArrayList<Integer>();
					}
					phototrayParsingProblemIdList.add(id);
				}
			}
		}
		return photoTray;
	}

	/**
	 * Returns null, not an empty map, when there is no <Metadata> node. A repeated key keeps the
	 * last item's text.
	 */
	private static Map<String, String> parseMetadataNode(Node node) {

		Node metadataNode = node.getNode("Metadata");
		if (metadataNode != null) {
			final Map<String, String> metadata = new HashMap<String, String>();

			for (Node itemNode : metadataNode.getChildNodesList()) {
				String key = itemNode.getAttributeValue("key");
				String value = itemNode.getText();
				metadata.put(key, value);
			}
			return metadata;
		}
		return null;
	}

	/**
	 * Adds every image id a page refers to: a user background, each Photo with its Mask, Overlay,
	 * Underlay, TitleOverlay and TitleUnderlay, and the TextImage of a BasicCaption. A null
	 * pagesNode adds nothing. A bad number throws to the caller.
	 */
	private static void extractUsedImagesFromNode(Node pagesNode, Set<Integer> usedImages) {

		if (pagesNode != null) {
			ArrayList<Node> childnodes = pagesNode.getChildNodesList();
			for (Node n : childnodes) {
				if (n.getName().equals("Page")) {

					Page.ImageBackgroundType pageBackgroundType = null;
					Node backgroundNode = n.getNode("Background");
					if (backgroundNode != null) {
						String pageBackgroundStr = backgroundNode.getAttributeValue("type");
						if (pageBackgroundStr != null) {
							if (pageBackgroundStr.equals("user")) {
								String filenameIdStr = backgroundNode.getAttributeValue("imagefileid");
								if (filenameIdStr != null) {
									int imagefileid = Integer.parseInt(filenameIdStr);
									usedImages.add(imagefileid);
								}
							}
						}
					}

					ArrayList pageElementsNode = n.getChildNodesList();
					for (Object pageElementNodeObject : pageElementsNode) {
						Node pageElementNode = (Node) pageElementNodeObject;
						String nodename = pageElementNode.getName();
						if ("Photo".equals(nodename)) {
							int imagefileid = Integer.parseInt(pageElementNode.getAttributeValue("imagefileid"));

							usedImages.add(imagefileid);

							Node maskNode = pageElementNode.getNode("Mask");
							if (maskNode != null) {
								int maskFileID = Integer.parseInt(maskNode.getAttributeValue("imagefileid"));
								usedImages.add(maskFileID);
							}

							Node overlayNode = pageElementNode.getNode("Overlay");
							if (overlayNode != null) {
								int overlayFileID = Integer.parseInt(overlayNode.getAttributeValue("imagefileid"));
								usedImages.add(overlayFileID);
							}

							Node underlayNode = pageElementNode.getNode("Underlay");
							if (underlayNode != null) {
								int underlayFileID = Integer.parseInt(underlayNode.getAttributeValue("imagefileid"));
								usedImages.add(underlayFileID);
							}

							Node titleOverlayNode = pageElementNode.getNode("TitleOverlay");
							if (titleOverlayNode != null) {
								int overlayFileID = Integer.parseInt(titleOverlayNode.getAttributeValue("imagefileid"));
								usedImages.add(overlayFileID);
							}

							Node titleUnderlayNode = pageElementNode.getNode("TitleUnderlay");
							if (titleUnderlayNode != null) {
								int overlayFileID = Integer.parseInt(titleUnderlayNode.getAttributeValue("imagefileid"));
								usedImages.add(overlayFileID);
							}
						}

						if ("BasicCaption".equals(nodename)) {
							Node textImageNode = pageElementNode.getNode("TextImage");
							if (textImageNode != null) {
								int fileID = Integer.parseInt(textImageNode.getAttributeValue("imagefileid"));
								usedImages.add(fileID);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Returns the number of the first page whose user background or Photo uses the id. Within a
	 * page the background is checked first. Masks, overlays and caption images are not matched.
	 * Returns -1 when nothing matches or when any number fails to parse.
	 */
	private static int getPageNoForImagesFromNode(Node pagesNode, int imagefileid) {
		if (pagesNode != null) {
			try {

				ArrayList<Node> childnodes = pagesNode.getChildNodesList();
				for (Node n : childnodes) {
					if (n.getName().equals("Page")) {
						int pageno = Integer.parseInt(n.getAttributeValue("number"));

						Node backgroundNode = n.getNode("Background");
						if (backgroundNode != null) {
							String pageBackgroundStr = backgroundNode.getAttributeValue("type");
							if (pageBackgroundStr != null) {
								if (pageBackgroundStr.equals("user")) {
									String filenameIdStr = backgroundNode.getAttributeValue("imagefileid");
									if (filenameIdStr != null && imagefileid == Integer.parseInt(filenameIdStr)) {
										return pageno;
									}
								}
							}
						}

						ArrayList pageElementsNode = n.getChildNodesList();
						for (Object pageElementNodeObject : pageElementsNode) {
							Node pageElementNode = (Node) pageElementNodeObject;
							String nodename = pageElementNode.getName();
							if ("Photo".equals(nodename)) {
								if (imagefileid == Integer.parseInt(pageElementNode.getAttributeValue("imagefileid"))) {
									return pageno;
								}
							}
						}
					}
				}

			} catch (NumberFormatException e) {
				logger.error("", e);
			}
		}
		return -1;
	}

	private static void appendPageLayoutsXmlTag(StringBuffer buf, Project project) {
		if (buf != null && project != null && project.getPageLayouts() != null) {
			TagHelper t = new TagHelper(buf, "PageLayouts");
			t.open();

			Dimension dimension = project.getDimension();

			// The book size is passed down so that layouts of that size omit their w and h
			// attributes.
			int width = dimension.getWidth();
			int height = dimension.getHeight();

			for (PageLayout pl : project.getPageLayouts().values()) {
				// first the non-user layouts, then the user layouts
				if (!pl.isUserLayout()) {
					appendPageLayoutXmlTag(buf, pl, pl.getId(), width, height);
				}
			}

			for (PageLayout pl : project.getPageLayouts().values()) {
				if (pl.isUserLayout()) {
					// Non-hidden user layouts are always written outside design mode.
					if (pl.isHidden() || Application.DESIGN_MODE) {
						// hidden layouts, and all user layouts in design mode, are written only when a page uses them

						boolean found = false;
						Integer id = pl.getId();
						for (Page page : project.getPagesIncludingJacketAndCover()) {
							if (page.getPageLayoutId() != null && page.getPageLayoutId().equals(id)) {
								found = true;
								break;
							}
						}

						if (!found) {
							continue;
						}
					}
					Integer id = pl.getId();

					// this reserved id is written as the next free user layout id
					if (id == 2147483646) {
						id = project.getBaseBook().nextUserPageLayoutId();
					}

					appendPageLayoutXmlTag(buf, pl, id, width, height);
				}
			}

			t.close();
		}
	}
	/**
	 * A PL node that fails to parse yields a null entry, so the returned array can hold nulls.
	 * Child nodes other than PL are ignored.
	 */
	public static PageLayout[] parsePageLayoutsNode(Node node, int width, int height) {
		ArrayList childnodes = node.getChildNodesList();
		ArrayList<PageLayout> result = new ArrayList<PageLayout>(childnodes.size());
		ListIterator it = childnodes.listIterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();
			if (n.getName().equals("PL")) {
				result.add(parsePageLayoutNode(n, width, height));
			}
		}
		return result.toArray(new PageLayout[result.size()]);
	}

	/**
	 * Each attribute is written only when it differs from the default the parser assumes. Those
	 * defaults are side BOTH, standard type, book location, pair -1, no mirror, the book's w/h and
	 * not hidden. Keep both sides in step.
	 */
	private static void appendPageLayoutXmlTag(StringBuffer xmlString, PageLayout pl, Integer pageLayoutID, int bookWidth, int bookHeight) {
		if (xmlString != null && pl != null) {
			TagHelper t = new TagHelper(xmlString, "PL");
			t.addAttribute("id", pageLayoutID.toString());

			PageLayout.Side side = pl.getSide();
			if (side != PageLayout.Side.BOTH) {
				switch (side) {
				case LEFT:
					t.addAttribute("side", "left");
					break;
				case RIGHT:
					t.addAttribute("side", "right");
					break;
				default:
					break;
				}
			}

			PageLayoutType type = pl.getType();
			if (!type.isStandard()) {
				t.addAttribute("type", type.categoryStr());
			}
			if (!type.isBookLocation()) {
				t.addAttribute("location", type.locationStr());
			}

			int pairLayoutId = pl.getPairLayoutId();

			if (pairLayoutId != -1) {
				t.addAttribute("pair_layout_id", Integer.toString(pairLayoutId));
			}

			if (pl.getName() != null) {
				t.addAttribute("name", pl.getName());
			}

			if (pl.isMirror()) {
				t.addAttribute("mirror", "true");
			}

			if (pl.getWidth() != bookWidth) {
				t.addAttribute("w", Integer.toString(pl.getWidth()));
			}

			if (pl.getHeight() != bookHeight) {
				t.addAttribute("h", Integer.toString(pl.getHeight()));
			}

			if (pl.isHidden()) {
				t.addAttribute("hidden", String.valueOf(pl.isHidden()));
			}

			t.open();
			for (PlaceHolder ph : pl.getPlaceHolders()) {
				if (ph instanceof PhotoHolder) {
					appendPhotoHolderXmlTag(xmlString, (PhotoHolder)ph);
				} else if (ph instanceof CaptionHolder) {
					appendCaptionHolderXmlTag(xmlString, (CaptionHolder)ph);
				}
			}
			t.close();
		}
	}

	/**
	 * Any exception is logged with the id read so far and null is returned. The id is -1 if the id
	 * itself failed to parse.
	 */
	private static PageLayout parsePageLayoutNode(Node node, int width, int height) {

		int id = -1;
		try {
			id = Integer.parseInt(node.getAttributeValue("id"));

			PageLayout.Side side = PageLayout.Side.BOTH;
			String lside = node.getAttributeValue("side");
			// The match ignores case. An unknown value leaves the side at BOTH.
			if (lside != null) {
				lside = lside.toLowerCase();
				if (lside.equals("left")) {
					side = PageLayout.Side.LEFT;
				} else if (lside.equals("right")) {
					side = PageLayout.Side.RIGHT;
				} else if (lside.equals("both")) {
					side = PageLayout.Side.BOTH;
				}
			}

			PageLayoutType type = PageLayoutType.STANDARD;
			final String typeAttrValue = node.getAttributeValue("type");
			final String typeLocationAttrValue = node.getAttributeValue("location");

			assert (typeAttrValue != null && typeLocationAttrValue != null)
				|| (typeAttrValue == null && typeLocationAttrValue == null);

			// Type and location are comma-separated lists paired by index. For example,
			// "jacket_only,custom_cover_only" goes with "jacket_front,custom_cover_front". Unknown
			// tokens are dropped. If only one of the two attributes is present, the type stays
			// STANDARD.
			if (typeAttrValue != null && typeLocationAttrValue != null) {
				final String[] typeValues = typeAttrValue.split(",");
				final String[] locationValues = typeLocationAttrValue.split(",");
				assert typeValues.length == locationValues.length;
				ArrayList<PageLayoutType.Category> cat = new ArrayList<PageLayoutType.Category>();
				ArrayList<PageLayoutType.Location> loc = new ArrayList<PageLayoutType.Location>();
				for (int i = 0; i < typeValues.length; i++) {
					final String typeStr = typeValues[i].toLowerCase();
					final String locationStr = locationValues[i].toLowerCase();

					if (typeStr.equals("jacket_friendly")) {
						cat.add(PageLayoutType.Category.JACKET_FRIENDLY);
					} else if (typeStr.equals("jacket_only")) {
						cat.add(PageLayoutType.Category.JACKET_ONLY);
					} else if (typeStr.equals("custom_cover_friendly")) {
						cat.add(PageLayoutType.Category.CUSTOM_COVER_FRIENDLY);
					} else if (typeStr.equals("custom_cover_only")) {
						cat.add(PageLayoutType.Category.CUSTOM_COVER_ONLY);
					}

					if (locationStr != null) {
						if (locationStr.equals("book")) {
							loc.add(PageLayoutType.Location.BOOK);
						} else if (locationStr.equals("jacket_front")) {
							loc.add(PageLayoutType.Location.JACKET_FRONT);
						} else if (locationStr.equals("jacket_back")) {
							loc.add(PageLayoutType.Location.JACKET_BACK);
						} else if (locationStr.equals("jacket_front_back")) {
							loc.add(PageLayoutType.Location.JACKET_FRONT_BACK);
						} else if (locationStr.equals("jacket_flap")) {
							loc.add(PageLayoutType.Location.JACKET_FLAP);
						} else if (locationStr.equals("jacket_back_flap")) {
							loc.add(PageLayoutType.Location.JACKET_BACK_FLAP);
						} else if (locationStr.equals("jacket_front_flap")) {
							loc.add(PageLayoutType.Location.JACKET_FRONT_FLAP);
						} else if (locationStr.equals("jacket_spine")) {
							loc.add(PageLayoutType.Location.JACKET_SPINE);
						} else if (locationStr.equals("custom_cover_front_back")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_FRONT_BACK);
						} else if (locationStr.equals("custom_cover_front")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_FRONT);
						} else if (locationStr.equals("custom_cover_spine")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_SPINE);
						} else if (locationStr.equals("custom_cover_back")) {
							loc.add(PageLayoutType.Location.CUSTOM_COVER_BACK);
						}
					}
				}
				type = new PageLayoutType(cat.toArray(new PageLayoutType.Category[cat.size()]), loc.toArray(new PageLayoutType.Location[cat.size()]));
			}

			int pairLayoutId = -1;

			String attributeValue = node.getAttributeValue("pair_layout_id");
			if (attributeValue != null) {
				pairLayoutId = Integer.parseInt(attributeValue);
			}

			String name = node.getAttributeValue("name");

			boolean mirror = false;
			attributeValue = node.getAttributeValue("mirror");
			if (attributeValue != null) {
				if (attributeValue.toLowerCase().equals("true")) {
					mirror = true;
				}
			}

			// w and h override the book size passed in for this layout only.
			String widthStr = node.getAttributeValue("w");
			if (widthStr != null) {
				width = Integer.parseInt(widthStr);
			}

			String heightStr = node.getAttributeValue("h");
			if (heightStr != null) {
				height = Integer.parseInt(heightStr);
			}

			boolean hidden = false;
			String hiddenStr = node.getAttributeValue("hidden");
			if (hiddenStr != null) {
				hidden = Boolean.parseBoolean(hiddenStr);
			}

			ArrayList childnodes = node.getChildNodesList();
			ArrayList<PlaceHolder> placeHolderList = new ArrayList<PlaceHolder>(childnodes.size());
			ListIterator it = childnodes.listIterator();
			while (it.hasNext()) {
				// Nodes that createPlaceHolder turns into null are skipped, and the full-bleed
				// check below never applies to them.
				PlaceHolder element = createPlaceHolder((Node) it.next());
				if (element != null) {
					placeHolderList.add(element);
				}

				// in user layouts full bleed is kept only for the free style full page box
				if (PageLayout.isUserLayout(id) && element instanceof PhotoHolder) {
					final PhotoHolder ph = (PhotoHolder) element;
					if (ph.isFullBleed()) {
						if (!ph.getBoundingBox().isEqualWithEpsilon(PAGE_LAYOUT_1002_FULL_BLEED_FIX_FOR_FREE_STYLE)) {
							ph.setFullBleed(false);
						}
					}
				}
			}

			return new PageLayout(id, name, width, height, side, type, pairLayoutId, mirror,
					placeHolderList.toArray(new PlaceHolder[placeHolderList.size()]), hidden);
		} catch (Exception e) {
			logger.error("Error parsing <PageLayout id=" + id + ">", e);
		}
		return null;
	}

	private static void appendPhotoHolderXmlTag(StringBuffer xmlString, PhotoHolder ph) {
		if (xmlString != null && ph != null) {
			TagHelper t = new TagHelper(xmlString, "PH");
			t.addAttribute("id", ph.getElementId().toString());
			// Written as "P" or "L", the only two values parsePhotoHolderNode accepts.
			t.addAttribute("o", ph.isPortrait() ? "P" : "L");
			if (ph.isFullBleed()) {
				t.addAttribute("full_bleed", "true");
			}
			if (ph.isCrosspage()) {
				t.addAttribute("crosspage", "true");
			}
			t.open();

			PhotoDecorator decorator = ph.getDecorator();
			if (decorator != null) {
				appendDecoratorXmlTag(xmlString, decorator, "Decorator", false);
			}

			PhotoTitleDecorator titleDecorator = ph.getTitleDecorator();
			if (titleDecorator != null) {
				appendDecoratorXmlTag(xmlString, titleDecorator, "TitleDecorator", false);
			}

			appendBoundingBoxXmlTag(xmlString, ph.getBoundingBox());
			t.close();
		}
	}

	/**
	 * The orientation must be exactly "P" or "L", matched case-sensitively. Any other value throws
	 * XmlParseException, and a missing "o" fails at the equals call. For full_bleed and crosspage,
	 * only "true" in any case enables the flag.
	 */
	private static PhotoHolder parsePhotoHolderNode(Node node) {
		int id = Integer.parseInt(node.getAttributeValue("id"));
		String orientationString = node.getAttributeValue("o");
		EnumOrientation orientation = null;
		if (orientationString.equals("P")) {
			orientation = EnumOrientation.PORTRAIT;
		} else if (orientationString.equals("L")) {
			orientation = EnumOrientation.LANDSCAPE;
		} else {
			throw new XmlParseException("Wrong photo orientation attribute <" + orientationString + ">");
		}

		boolean fullBleed = false;

		String fullBleedString = node.getAttributeValue("full_bleed");
		if (fullBleedString != null) {
			if (fullBleedString.toLowerCase().equals("true")) {
				fullBleed = true;
			}
		}

		boolean crosspage = false;
		String crossPageString = node.getAttributeValue("crosspage");
		if (crossPageString != null) {
			if (crossPageString.toLowerCase().equals("true")) {
				crosspage = true;
			}
		}

		BoundingBox bbox = parseBoundingBox(node.getNode("BB"));

		PhotoDecorator decorator = (PhotoDecorator) parseDecoratorNode(node, "Decorator", PhotoDecorator.class);
		PhotoTitleDecorator titleDecorator = (PhotoTitleDecorator) parseDecoratorNode(node, "TitleDecorator", PhotoTitleDecorator.class);

		return new PhotoHolder(id, bbox, orientation, fullBleed, crosspage, decorator, titleDecorator);
	}

	private static void appendCaptionHolderXmlTag(StringBuffer xmlString, CaptionHolder ch) {
		if (xmlString != null && ch != null) {
			TagHelper t = new TagHelper(xmlString, "CaptionHolder");
			t.addAttribute("id", ch.getElementId().toString());
			// aligntop is written only when false, so a missing attribute means true.
			// on_jacket_spine is written only when true.
			if (!ch.isAlignOnTop()) {
				t.addAttribute("aligntop", "false");
			}

			if (ch.isOnJacketSpine()) {
				t.addAttribute("on_jacket_spine", String.valueOf(ch.isOnJacketSpine()));
			}

			t.open();

			Decorator decorator = ch.getDecorator();
			if (decorator != null) {
				appendDecoratorXmlTag(xmlString, decorator, "Decorator", false);
			}

			appendBoundingBoxXmlTag(xmlString, ch.getBoundingBox());

			t.close();
		}
	}


}

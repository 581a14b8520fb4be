package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.IDecoratorWantsShadow;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoTitleDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Holds static helpers that write page XML and the photo tray while a book is saved or exported;
 * the class is never instantiated for them.
 */
public abstract class BookFactory {
	/**
	 * Passed to appendPhotoTrayXmlTag; every call in this file passes export.
	 */
	public static enum SaveType {
		save,
		export
	}
	
	/**
	 * Writes the <Photo> tag in pagesXml, optionally saves the image if necessary (or 
	 * adds it to the tray if it was already saved), optionally writes the decorator
	 * tag if there are photo and title decorators. Update the photoTrayInnerXml by
	 * adding a tag if necessary when saving or exporting.
	 *  
	 * @param projectPrintDir the directory that will contain all prepared images
	 * @param photo the photo to be exported
	 * @param nextPhotoTrayIdWhileExporting the current ID where to continue numbering
	 * @param exportedPhotoInfos the list of all photos exported so far
 	 * @param photoTrayInnerXml the XML string in the photo tray in which this photo should be added
	 * @param pagesXml the XML string of the page currently prepared for export
	 * @return the next free photo tray ID
	 */
	private static int exportPhoto(String projectPrintDir, Photo photo, int bookWidth,
		String pageName,
		int nextPhotoTrayIdWhileExporting, 
		List<ExportedPhotoInfo> exportedPhotoInfos, 
		StringBuffer photoTrayInnerXml,
		StringBuffer pagesXml) {

		// Every non-clipart photo must have a file; clipart photos may have none.
		assert (photo.getFile() != null || photo.isClipartMode());

		// A photo without a placeholder writes no tag and returns the tray ID unchanged.
		if (photo != null && photo.getPlaceHolder() != null) {
			final String trayName;  // path and new pathname for the file
			
			File file = photo.getFile();
			// A file named spine.jpg keeps that tray name; any other photo becomes
			// "<pageName>-<elementId>.jpg", e.g. page "p3", element 12 gives "p3-12.jpg".
			if (file != null && file.getName().equals("spine.jpg")) {
				trayName = "spine.jpg";
			} else {
				trayName = new StringBuffer().append(pageName).append('-').append(
					photo.getElementId()).append(".jpg").toString();
			}

			TagHelper photoTag = new TagHelper(pagesXml, "Photo");
			
			// Clipart saves no image and adds no tray entry: imagefileid is -1 and the tray ID is
			// not advanced.
			if (photo.isClipartMode()) {
				photoTag.addAttribute("id", String.valueOf(photo.getElementId()));
				photoTag.addAttribute("imagefileid", String.valueOf(-1));
				photoTag.addAttribute("output_dpi", String.valueOf(300));
				photoTag.addAttribute("clipart_mode", "true");

				PhotoDecorator photoDecorator = photo.getDecorator();
				if (photoDecorator != null && photoDecorator instanceof IDecoratorWantsShadow &&
					((IDecoratorWantsShadow) photoDecorator).wantsShadow()) {
					photoTag.addAttribute("clipart_wants_shadow", "true");
				}
								
			} else {
					// Ein ExportedPhotoInfo fuer dieses Photo anlegen
					ExportedPhotoInfo thisPhotoInfo = createExportedPhotoInfo(photo,
							nextPhotoTrayIdWhileExporting, trayName, bookWidth);

					// Schauen ob dasselbe Foto schon exportiert wurde
					// In diesem Fall wird es nicht nochmals exportiert, sondern es wird
					// derselbe ImageFileID-Verweis verwendet wie beim urspruenglichen Photo,
					// folglich existiert nur eine Foto im Tray fuer mehrere Photo-Verweise
					// des Photo-Tags
					ExportedPhotoInfo alreadyExportedPhotoInfo =
						canReusePhoto(thisPhotoInfo, exportedPhotoInfos);

						// A new image is saved and gets the current tray ID, and the ID is
						// advanced only after the tray tag and the Photo attributes have used it.
						if (alreadyExportedPhotoInfo == null) {
						// Foto existiert noch nicht im Tray, also hinzufuegen
						final String newpathname = new StringBuffer(projectPrintDir).append(trayName).toString();
						ExportedPhotoInfo exportedPhotoInfo = optimizeSaveJpeg(
							photo, nextPhotoTrayIdWhileExporting, newpathname, trayName, bookWidth);

						// ...and add it to the list so that it can be reused
						exportedPhotoInfos.add(exportedPhotoInfo);

						// Tag hinzufuegen
						appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, trayName, false, SaveType.export);
						// Marks the info as present in the tray, so a later match reuses its ID
						// instead of adding a second tray tag.
						exportedPhotoInfo.hasBeenAddedToTheTray = true;

						// In <Photo>: Id, ImageFileId und Output_DPI
						photoTag.addAttribute("id", String.valueOf(photo.getElementId()));
						photoTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
						photoTag.addAttribute("output_dpi", String.valueOf(exportedPhotoInfo.dpi));

						// Neue Photo-ID fuer naechstes Photo
						nextPhotoTrayIdWhileExporting++;
					} else {
						// Photo existiert schon im Tray!!!
						if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
							// Tray-Tag hinzufuegen
							appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, alreadyExportedPhotoInfo.trayName, false, SaveType.export);		
							// A matched info that is not yet in the tray takes the current ID, so
							// it and every later reuse point at this tray tag.
							alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
							alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
							nextPhotoTrayIdWhileExporting++;
						}
						
						// In <Photo>: Id, ImageFileId und Output_DPI
						photoTag.addAttribute("id", String.valueOf(photo.getElementId()));
						// A reused image shares the first photo's tray ID and DPI, so one tray
						// file serves several Photo tags.
						photoTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
						photoTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
					}
				}

			// Die Decorators...
			PhotoDecorator photoDecorator = photo.getDecoratorToApply();
			PhotoTitleDecorator titleDecorator = photo.getTitleDecorator();
			// The Photo tag is opened only when nested content follows; otherwise it is written
			// empty at the end.
			if (photoDecorator != null || titleDecorator != null) {
					
				// Eventuellen Photo-Tag aktivieren
				if (!photoTag.isOpened())
					photoTag.open();
				
				// Photo-Decorator hinzufuegen, wenn nicht in Decorators-For-All-Photos enthalten
				if (photoDecorator != null && photo.getPage().getPhotosDecorator() == null)
					appendDecoratorXmlTag(pagesXml, photoDecorator, "Decorator", true);

				// Title-Decorator hinzufuegen
				if (titleDecorator != null)
					appendDecoratorXmlTag(pagesXml, titleDecorator, "TitleDecorator", true);
				
				// Und jetzt die Masken, Overlays und Underlays...					
				// Die allg. Methode verwenden, TitleDecorator ist nur ein besonderer Fall
				if (photoDecorator != null) {
					// The layers consume tray IDs, so the returned value must replace the counter.
					nextPhotoTrayIdWhileExporting = appendDecoratorXmlTagsWhileExporting(
							pagesXml, projectPrintDir, pageName, 
							nextPhotoTrayIdWhileExporting,
							exportedPhotoInfos,
							photoTrayInnerXml,
							photoDecorator,
							photo.getPlaceHolder(), 
							photo.getBoundingBox(), 
							photo.getLayersOutputDPI(), 
							photo.getPlaceHolderBoundingBox(),
							photo.getElementId(),
							"Mask", "Underlay", "Overlay",
							"-mask", "-un", "-ov"
					);
				}
				
				// Title Decorator alles gleich wie bei PhotoDecorator
				if (titleDecorator != null) {
					// Und der TitleDeco ist NUR in Bezug auf die verkleinerte Photo-BB zentriert
					BoundingBox bb = photo.getBoundingBox();
					// The title decorator is positioned inside the constrained photo BB, not the
					// full placeholder BB. The same bb is also passed as the placeholder BB, so
					// its margins are measured against it.
					if (photoDecorator != null) bb = photoDecorator.constrainBoundingBox(bb);

					// The mask node name and mask suffix are null, so this call relies on the
					// title decorator reporting no mask.
					nextPhotoTrayIdWhileExporting = appendDecoratorXmlTagsWhileExporting(
							pagesXml, projectPrintDir, pageName,
							nextPhotoTrayIdWhileExporting, 
							exportedPhotoInfos, 
							photoTrayInnerXml,
							titleDecorator,
							photo.getPlaceHolder(), 
							bb, // SIC!!! Relative zur Photo-BB wird positioniert, nicht zur vollen PhotoDecoPlaceholder-BB!!!
							photo.getLayersOutputDPI(), 
							bb,
							photo.getElementId(),
							null,
							"TitleUnderlay", "TitleOverlay", null,
							"-tun", "-tov");
				}
			}

			// Metadata
			if (photo.getMetadata() != null && photo.getMetadata().size() > 0) {
				// The tag may already be open from the decorator branch; opening it twice would
				// corrupt the XML.
				if (!photoTag.isOpened())
					photoTag.open();

				TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
				metadataTag.open();
				appendMetadataInnerXml(photo.getMetadata(), pagesXml);
				metadataTag.close();
				
				// This closes the Photo tag on both paths, whether it was opened here or for
				// decorators.
				photoTag.close(); // don't forget the photoTag open earlier
			}
			else if (photoTag.isOpened())
				photoTag.close();
			else
				photoTag.writeEmpty();
		}

		// This is the next free tray ID. It is unchanged for clipart without decorator layers.
		return nextPhotoTrayIdWhileExporting;
	}

	/**
	 * Writes the mask, underlay and overlay tags & images to the pagesXml and updates
	 * the photoTrayInnerXml while exporting to XML.
	 * 
	 * @param pagesXml XML buffer to which deco XML tags should be written
	 * @param projectPrintDir the subfolder in which everything will be written
	 * @param pageName used as the base component of new file names
	 * @param nextPhotoTrayIdWhileExporting ID to be assigned to the tag (see ImageFileId and ImageFileName in the photo tray)
	 * @param exportedPhotoInfos list of images exported so far, image not added again if equal to another image (already exported)
	 * @param photoTrayInnerXml XML to provide information about this tray image (and all others)
	 * @param decorator the photo or title decorator
	 * @param placeHolder the actual placeholder on this page (must not be null)
	 * @param boundingBox BB in which to draw the decoration (i.e. the actual photo BB, not the placeholder's!)
	 * @param layersOutputDPI Output DPI for the deco layers (equal to the photo DPI)
	 * @param placeHolderBoundingBox BB of original PlaceHolder (for calculations only, i.e. getLayersMarginsInPixels)
	 * @param elementId the id of this photo element
	 * @param maskNodeName XML tag name for the mask node (can be null)
	 * @param underlayNodeName XML tag name for the underlay node
	 * @param overlayNodeName XML tag name for the overlay node
	 * @param maskFileSuffix suffix for the mask file name (can be null)
	 * @param underlayFileSuffix suffix for the underlay file name
	 * @param overlayFileSuffix suffix for the overlay file name
	 * @return new value of nextPhotoTrayIdWhileExporting (max ++3)
	 */
	private static int appendDecoratorXmlTagsWhileExporting(StringBuffer pagesXml,
		String projectPrintDir, String pageName, int nextPhotoTrayIdWhileExporting,
		List<ExportedPhotoInfo> exportedPhotoInfos, StringBuffer photoTrayInnerXml,
		Decorator decorator, PlaceHolder placeHolder,
		BoundingBox boundingBox, double layersOutputDPI, BoundingBox placeHolderBoundingBox, Integer elementId,
		String maskNodeName, String underlayNodeName, String overlayNodeName, 
		String maskFileSuffix, String underlayFileSuffix, String overlayFileSuffix) {
		
		// Geaenderte Photo BB berechnen (falls eine verwendet wird, ansonsten ist es dieselbe)
		// Und zusaetzlich die Decorator-BB-Verschiebung
		BoundingBox originalBB = placeHolder.getBoundingBox();
		// This BB may be the decorator-constrained one; it is compared with the placeholder BB
		// below.
		BoundingBox photoBoundingBox = boundingBox;
		
		// Nur der PhotoDecorator kann sein BB verkleinern
		if (!(decorator instanceof PhotoTitleDecorator) && !originalBB.isEqualWithEpsilon(photoBoundingBox))
		{
			// Ist nicht mehr equal, also verkleinerte BB (nur der PhotoDecorator kann sein BB verkleinern)
			// Tag schreiben
			TagHelper t = new TagHelper(pagesXml, "DecoratorConstrainedBB");
			// Locale.US keeps '.' as the decimal separator whatever the default locale, e.g. 12.5
			// is written "12.500".
			t.addAttribute("x", String.format(Locale.US, "%1.3f", photoBoundingBox.getX()));
			t.addAttribute("y", String.format(Locale.US, "%1.3f", photoBoundingBox.getY()));
			t.addAttribute("w", String.format(Locale.US, "%1.3f", photoBoundingBox.getWidth()));
			t.addAttribute("h", String.format(Locale.US, "%1.3f", photoBoundingBox.getHeight()));
			// The angle is written only when it is non-zero, with four decimals.
			if (photoBoundingBox.getAngle() != 0d)
				t.addAttribute("angle", String.format(Locale.US, "%1.4f", photoBoundingBox.getAngle()));
			// Only a photo decorator whose BB differs from the placeholder BB beyond the epsilon
			// gets this tag; it takes no tray ID.
			t.writeEmpty();
		}
		
		// layersOutputDPI / 72 is the pixels per 1/72 inch, e.g. 300 dpi gives about 4.17; the
		// margins are in pixels.
		java.awt.Insets margins = decorator.getLayersMarginsInPixels(placeHolderBoundingBox, layersOutputDPI / 72d);

		// Photo-Decorator-Build-Informationen, conveniently used as key
		String photoDecoratorName = decorator.getBuilderSerializationName();
		String photoDecoratorInitData = decorator.getInitData();
		// Version 4 plugins report only whether a layer exists, and the image is fetched only when
		// it is written. Older plugins render each layer up front, and a null image means there is
		// no layer.
		boolean pluginIsVersion4 = Plugins.instance().getPluginVersionInt(
				decorator.getBuiltBy()) >= 4;

		// the old versions will request it globally, otherwise once for mask and underlay
		BufferedImage mask = null; 
		// For version 4 the mask stays null until it is saved, and it is never rendered when
		// exporting without images.
		boolean hasMask;
		if (pluginIsVersion4)
			hasMask = decorator.hasMask();
		else {
			mask = decorator.getMask(placeHolderBoundingBox, layersOutputDPI / 72, true);
			hasMask = mask != null;
		}

		// Mask
		if (hasMask) {
			// For example "p3-12-mask.png" for page "p3", element 12, suffix "-mask".
			final String maskTrayName = new StringBuffer().append(pageName).append(
				'-').append(elementId).append(maskFileSuffix).append(".png").toString();

			// Info fuellen
			ExportedPhotoInfo maskPhotoInfo = new ExportedPhotoInfo(
				nextPhotoTrayIdWhileExporting, maskTrayName, 
				layersOutputDPI, 
				photoBoundingBox, photoDecoratorName, photoDecoratorInitData, 
				margins, "mask" + maskFileSuffix);
			
			// Schauen ob dasselbe Mask schon exportiert wurde
			ExportedPhotoInfo alreadyExportedPhotoInfo =
					canReusePhoto(maskPhotoInfo, exportedPhotoInfos);
			
			// The info carries the decorator name, init data, BB, margins and layer kind, so
			// canReusePhoto can match a layer that was already exported.
			if (alreadyExportedPhotoInfo == null) {
				// Mask existiert noch nicht im Tray, also hinzufuegen
				final String maskPathName = new StringBuffer(projectPrintDir).append(maskTrayName).toString();

				// Without images, only the file write is skipped; the info, tray tag and Mask tag
				// are still written, so IDs match a full export.
				if (!Application.isExportingWithoutImages()) {
					// Falls noch nicht geholt (Plugin V4), jetzt holen
					if (mask == null)
						mask = decorator.getMask(placeHolderBoundingBox, layersOutputDPI / 72d, true);
	
					JPEGManipulation.saveAsPNG(mask, new File(maskPathName));
				}

				// ...add it to the list so that it can be reused
				exportedPhotoInfos.add(maskPhotoInfo);
				
				// add the tray tag
				appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
						maskTrayName, false, SaveType.export);
				// Set after the tray tag, so a later identical mask takes the reuse branch without
				// a second tray entry.
				maskPhotoInfo.hasBeenAddedToTheTray = true;
				
				// In <Mask>: ImageFileId und Output_DPI
				TagHelper maskTag = new TagHelper(pagesXml, maskNodeName);

				maskTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
				// The offsets are the left and top layer margins in pixels.
				maskTag.addAttribute("offset_x", String.valueOf(margins.left));
				maskTag.addAttribute("offset_y", String.valueOf(margins.top));
				maskTag.addAttribute("output_dpi", String.valueOf(layersOutputDPI));
				maskTag.writeEmpty();

				// Neue Photo-ID fuer naechstes Photo
				nextPhotoTrayIdWhileExporting++;
			} else {
				// Foto existiert schon im Tray!!!
				if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
					// Tray-Tag hinzufuegen
					appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
							alreadyExportedPhotoInfo.trayName, 
							false, SaveType.export);
					// A matched mask not yet in the tray takes the current ID, which the tag below
					// then uses.
					alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
					alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
					nextPhotoTrayIdWhileExporting++;
				}
				
				// In <Mask>: ImageFileId und Output_DPI
				TagHelper maskTag = new TagHelper(pagesXml, maskNodeName);
				
				maskTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
				// A reused layer takes its offsets and DPI from the first export, not from this
				// call's margins.
				maskTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
				maskTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
				maskTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
				maskTag.writeEmpty();
			}
		}	 // end mask
		
		// the old versions will request it globally, otherwise once for mask and underlay
		BufferedImage underlayImage = null;
		boolean hasUnderlayImage;
		// This is the same version split as for the mask; underlayImage stays null for version 4
		// until it is written.
		if (pluginIsVersion4)
			hasUnderlayImage = decorator.hasUnderlay();
		else {
			underlayImage = decorator.getUnderlay(placeHolderBoundingBox, layersOutputDPI / 72.0, true);
			hasUnderlayImage = underlayImage != null;
		}
		
		// Underlay
		if (hasUnderlayImage) {
			// Mit dem selben 'alreadyexported' Mechanismus wie bei Photo
			final String underlayTrayName = new StringBuffer().append(pageName).append(
				'-').append(elementId).append(underlayFileSuffix).append(".png").toString();

			// Info fuellen
			ExportedPhotoInfo underlayPhotoInfo = new ExportedPhotoInfo(
				nextPhotoTrayIdWhileExporting, underlayTrayName, 
				layersOutputDPI, 
				photoBoundingBox, photoDecoratorName, photoDecoratorInitData, 
				margins, "underlay" + underlayFileSuffix);
			
			// Schauen ob dasselbe Underlay schon exportiert wurde
			ExportedPhotoInfo alreadyExportedPhotoInfo =
					canReusePhoto(underlayPhotoInfo, exportedPhotoInfos);

			if (alreadyExportedPhotoInfo == null) {
				// Underlay existiert noch nicht im Tray, also hinzufuegen
				
				final String underlayPathName = new StringBuffer(projectPrintDir).append(underlayTrayName).toString();

				// As for the mask, only the PNG write is skipped; the tray and page XML stay the
				// same.
				if (!Application.isExportingWithoutImages()) {
					// Falls noch nicht geholt (Plugin V4), jetzt holen
					if (underlayImage == null)
						underlayImage = decorator.getUnderlay(placeHolderBoundingBox, 
							layersOutputDPI / 72d, true);
	
					JPEGManipulation.saveAsPNG(underlayImage, new File(underlayPathName));
				}

				// ...and add it to the list so that it can be reused
				exportedPhotoInfos.add(underlayPhotoInfo);
				
				// add the tray tag
				appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
						underlayTrayName, false, SaveType.export);
				underlayPhotoInfo.hasBeenAddedToTheTray = true;

				// In <Underlay>: ImageFileId und Output_DPI
				TagHelper underlayTag = new TagHelper(pagesXml, underlayNodeName);

				underlayTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
				underlayTag.addAttribute("offset_x", String.valueOf(margins.left));
				underlayTag.addAttribute("offset_y", String.valueOf(margins.top));
				underlayTag.addAttribute("output_dpi", String.valueOf(layersOutputDPI));
				underlayTag.writeEmpty();

				// Neue Photo-ID fuer naechstes Photo
				nextPhotoTrayIdWhileExporting++;
			} else {
				// Photo existiert schon im Tray!!!
				if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
					// Tray-Tag hinzufuegen
					appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
							alreadyExportedPhotoInfo.trayName, 
							false, SaveType.export);
					// This takes the current ID for a matched underlay not yet in the tray, and
					// the Underlay tag uses it.
					alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
					alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
					nextPhotoTrayIdWhileExporting++;
				}
				
				// In <Underlay>: ImageFileId und Output_DPI
				TagHelper underlayTag = new TagHelper(pagesXml, underlayNodeName);
				
				underlayTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
				underlayTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
				underlayTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
				underlayTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
				underlayTag.writeEmpty();
			}
		} // end underlay
		
		// the old versions will request it globally, otherwise once for mask and overlay
		BufferedImage overlayImage = null; 
		boolean hasOverlay;
		// This is the same version split as for mask and underlay.
		if (pluginIsVersion4)
			hasOverlay = decorator.hasOverlay();
		else {
			overlayImage = decorator.getOverlay(placeHolderBoundingBox, layersOutputDPI / 72.0, true);
			hasOverlay = overlayImage != null;
		}

		// Overlay
		if (hasOverlay) {
			// Mit dem selben 'alreadyexported' Mechanismus wie bei Photo
			final String overlayTrayName = new StringBuffer().append(pageName).append(
				'-').append(elementId).append(overlayFileSuffix).append(".png").toString();

			// Info fuellen
			ExportedPhotoInfo overlayPhotoInfo = new ExportedPhotoInfo(
				nextPhotoTrayIdWhileExporting, overlayTrayName, 
				layersOutputDPI, 
				photoBoundingBox, photoDecoratorName, photoDecoratorInitData, 
				margins, "overlay" + overlayFileSuffix);
			
			// Schauen ob dasselbe Overlay schon exportiert wurde
			ExportedPhotoInfo alreadyExportedPhotoInfo =
					canReusePhoto(overlayPhotoInfo, exportedPhotoInfos);

			if (alreadyExportedPhotoInfo == null) {
				// Overlay existiert noch nicht im Tray, also hinzufuegen
			
				final String overlayPathName = new StringBuffer(projectPrintDir).append(overlayTrayName).toString();
				
				// As for the mask, only the PNG write is skipped when exporting without images.
				if (!Application.isExportingWithoutImages()) {
					// Falls noch nicht geholt (Plugin V4), jetzt holen
					if (overlayImage == null)
						overlayImage = decorator.getOverlay(placeHolderBoundingBox, layersOutputDPI / 72.0, true);
	
					JPEGManipulation.saveAsPNG(overlayImage, new File(overlayPathName));
				}
				// ...and add it to the list so that it can be reused
				exportedPhotoInfos.add(overlayPhotoInfo);

				// add the tray tag
				appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
						overlayTrayName, false, SaveType.export);
				overlayPhotoInfo.hasBeenAddedToTheTray = true;

				// In <Overlay>: ImageFileId und Output_DPI
				TagHelper overlayTag = new TagHelper(pagesXml, overlayNodeName);

				overlayTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
				overlayTag.addAttribute("offset_x", String.valueOf(margins.left));
				overlayTag.addAttribute("offset_y", String.valueOf(margins.top));
				overlayTag.addAttribute("output_dpi", String.valueOf(layersOutputDPI));
				overlayTag.writeEmpty();

				// Neue Photo-ID fuer naechstes Photo
				nextPhotoTrayIdWhileExporting++;
			} else {
				// Photo existiert schon im Tray!!!
				if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
					// Tray-Tag hinzufuegen
					appendPhotoTrayXmlTag(photoTrayInnerXml, nextPhotoTrayIdWhileExporting, 
							alreadyExportedPhotoInfo.trayName, 
							false, SaveType.export);
					// This takes the current ID for a matched overlay not yet in the tray.
					alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
					alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;
					nextPhotoTrayIdWhileExporting++;
				}
				
				// In <Overlay>: ImageFileId und Output_DPI
				TagHelper overlayTag = new TagHelper(pagesXml, overlayNodeName);
				
				overlayTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
				overlayTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
				overlayTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
				overlayTag.addAttribute("output_dpi", String.valueOf(alreadyExportedPhotoInfo.dpi));
				overlayTag.writeEmpty();
			}
		}
		// Each of mask, underlay and overlay adds at most one ID, so this is at most the input
		// plus 3.
		return nextPhotoTrayIdWhileExporting;
	}

}

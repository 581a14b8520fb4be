package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.texteditor.TextUI;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Locale;
import org.apache.log4j.Logger;

/**
 * Static helpers that append book XML to caller-owned StringBuffers. Page markup goes to pagesXml
 * and image-file entries go to the photo tray buffer, and both are kept in step through tray ids.
 */
public abstract class BookFactory {

    private static final Logger logger = Log.getLogger();

    /**
     * Selects how captions and tray entries are written: the hidden flag is emitted only for save,
     * and export drops default-text content from captions.
     */
    public enum SaveType {
        save,
        export
    }

    /**
     * Writes the mask, underlay and overlay tags, then optionally a TextImage, and returns the
     * next unused tray id. The int is passed by value, so callers must keep the returned value or
     * ids will collide.
     */
    private static int appendCaptionDecoratorXmlTagsWhileExporting(StringBuffer pagesXml,
            String projectPrintDir, String pageName,
            int nextPhotoTrayIdWhileExporting,
            List<ExportedPhotoInfo> exportedPhotoInfos, StringBuffer photoTrayInnerXml,
            CaptionDecorator decorator, BasicCaption caption, PlaceHolder placeHolder,
            BoundingBox boundingBox, double layersOutputDPI,
            BoundingBox placeHolderBoundingBox, Integer elementID) {

        // The generic layer tags may consume tray ids, so the counter is reassigned before the
        // text image takes its own id.
        nextPhotoTrayIdWhileExporting = appendDecoratorXmlTagsWhileExporting(pagesXml,
                projectPrintDir, pageName, nextPhotoTrayIdWhileExporting,
                exportedPhotoInfos, photoTrayInnerXml, decorator, placeHolder, boundingBox,
                layersOutputDPI, placeHolderBoundingBox, elementID, "Mask", "Underlay",
                "Overlay", "-mask", "-un", "-ov");

        boolean hasTextImage = decorator.providesTextImage();
        boolean defaultDecoratorText = caption.isDefaultDecoratorText();

        // A caption still showing the decorator's default text gets no text image.
        if (hasTextImage && !defaultDecoratorText) {
            BoundingBox originalBB = placeHolder.getBoundingBox();
            BoundingBox captionBoundingBox = boundingBox;

            // The epsilon comparison keeps floating-point noise from emitting a constrained box
            // identical to the placeholder's.
            if (!originalBB.isEqualWithEpsilon(captionBoundingBox)) {
                // Flag the caption with its constrained bounding box when it differs
                // from the placeholder's bounding box
                TagHelper t = new TagHelper(pagesXml, "DecoratorConstrainedBB");
                // Locale.US keeps '.' as the decimal separator whatever the default locale is; for
                // example 12.3456 is written as "12.346".
                t.addAttribute("x", String.format(Locale.US, "%1.3f", captionBoundingBox.getX()));
                t.addAttribute("y", String.format(Locale.US, "%1.3f", captionBoundingBox.getY()));
                t.addAttribute("w", String.format(Locale.US, "%1.3f", captionBoundingBox.getWidth()));
                t.addAttribute("h", String.format(Locale.US, "%1.3f", captionBoundingBox.getHeight()));
                // Angle uses four decimals and is omitted only when exactly 0.
                if (captionBoundingBox.getAngle()!=0) {
                    t.addAttribute("angle", String.format(Locale.US, "%1.4f", captionBoundingBox.getAngle()));
                }
                t.writeEmpty();
            }

            // Export the text image
            Insets margins = decorator.getLayersMarginsInPixels(
                    placeHolderBoundingBox,
                    layersOutputDPI/72.0);
            String decoName = decorator.getBuilderSerializationName();           
            String decoInitData = decorator.getInitData();                
            // For example, page "p3" and element 7 give "p3-7-tx.png" in the print directory.
            String textImageTrayName = new StringBuffer()
            	.append(pageName)
            	.append('-')
            	.append(elementID)
            	.append("-tx.png").toString();

                    
            ExportedPhotoInfo textImagePhotoInfo = new ExportedPhotoInfo(
                    nextPhotoTrayIdWhileExporting,
                    textImageTrayName, 
                    layersOutputDPI, 
                    captionBoundingBox, 
                    decoName,
                    decoInitData,
                    caption.getText(),
                    margins, "textImage");

            // First matching earlier export wins; null entries in the list are skipped.
            ExportedPhotoInfo alreadyExportedPhotoInfo =
                canReusePhoto(textImagePhotoInfo, exportedPhotoInfos);

            if (alreadyExportedPhotoInfo == null) {
                // Export the layer
                String overlayPathName = new StringBuffer(projectPrintDir).append(textImageTrayName).toString();
                // Exporting without images writes no file, yet the element still gets a tray entry
                // and a TextImage tag.
                boolean shouldAddElementToPhotoTray = true;
                if (!Application.isExportingWithoutImages()) {
                    BufferedImage textImage = decorator.getTextImage(
                        caption, placeHolderBoundingBox, layersOutputDPI/72.0, false);
                    JPEGManipulation.saveAsPNG(textImage, new File(overlayPathName));
                    // A null text image leaves both buffers untouched and does not consume a tray
                    // id.
                    if ( textImage==null ) {
                        shouldAddElementToPhotoTray = false;
                    }
                }
                if (shouldAddElementToPhotoTray) {
                    exportedPhotoInfos.add(textImagePhotoInfo);

                    appendPhotoTrayXmlTag(photoTrayInnerXml,
                            nextPhotoTrayIdWhileExporting, textImageTrayName,
                            false, SaveType.export); // not hidden

                    // Marks the info so a later reuse does not add a second tray entry for the
                    // same file.
                    textImagePhotoInfo.hasBeenAddedToTheTray = true;

                    TagHelper overlayTag = new TagHelper(pagesXml, "TextImage");
                    overlayTag.addAttribute("imagefileid", String.valueOf(nextPhotoTrayIdWhileExporting));
                    overlayTag.addAttribute("offset_x", String.valueOf(margins.left));
                    overlayTag.addAttribute("offset_y", String.valueOf(margins.top));
                    overlayTag.addAttribute("output_dpi", String.valueOf(decorator.getLayersOutputDPI()));
                    overlayTag.writeEmpty();

                    // The id advances only when a tray tag was actually written.
                    nextPhotoTrayIdWhileExporting++;
                }
            } else {
                // We can reuse the text image
                if (!alreadyExportedPhotoInfo.hasBeenAddedToTheTray) {
                    appendPhotoTrayXmlTag(photoTrayInnerXml,
                            nextPhotoTrayIdWhileExporting, alreadyExportedPhotoInfo.trayName,
                            false, SaveType.export); // not hidden

                    alreadyExportedPhotoInfo.photoTrayID = nextPhotoTrayIdWhileExporting;
                    alreadyExportedPhotoInfo.hasBeenAddedToTheTray = true;

                    nextPhotoTrayIdWhileExporting++;
                }

                // Offsets come from the margins stored with the reused info, not from the margins
                // just computed.
                TagHelper overlayTag = new TagHelper(pagesXml, "TextImage");
                overlayTag.addAttribute("imagefileid", String.valueOf(alreadyExportedPhotoInfo.photoTrayID));
                overlayTag.addAttribute("offset_x", String.valueOf(alreadyExportedPhotoInfo.decoMargins.left));
                overlayTag.addAttribute("offset_y", String.valueOf(alreadyExportedPhotoInfo.decoMargins.top));
                overlayTag.addAttribute("output_dpi", String.valueOf(decorator.getLayersOutputDPI()));
                overlayTag.writeEmpty();
            }
        }

        return nextPhotoTrayIdWhileExporting;
    }


    private static ExportedPhotoInfo canReusePhoto(ExportedPhotoInfo photoInfo,
            List<ExportedPhotoInfo> exportedPhotoInfos) {
        for (ExportedPhotoInfo exportedPhotoInfo : exportedPhotoInfos) {
            if (exportedPhotoInfo == null) {
                continue;
            }
            if (exportedPhotoInfo.canReusePhoto(photoInfo)) {
                return exportedPhotoInfo;
            }
        }
        return null;
    }
    

    /**
     * DESIGN_MODE forces hidden, but the attribute is written only for SaveType.save, so exported
     * trays never carry it.
     */
    private static void appendPhotoTrayXmlTag(StringBuffer photoTrayInnerXml,
            int photoTrayId, String fileName, boolean hidden, SaveType saveType) {
    	
        TagHelper t = new TagHelper(photoTrayInnerXml, "ImageFile");
        t.addAttribute("id", String.valueOf(photoTrayId));
        t.addAttribute("filename", fileName);
        hidden = hidden || Application.DESIGN_MODE;
        if (hidden && saveType==SaveType.save ) {
            t.addAttribute("hidden", String.valueOf(hidden));
        }
        t.writeEmpty();
    	
    }
    
    /**
     * Writes the photo's print JPEG to savePathname and returns its tray info. Uncropped,
     * unflipped, non-full-bleed photos are optimized straight from the file. Otherwise the image
     * is decoded, processed, cropped, then optimized.
     */
    private static ExportedPhotoInfo optimizeSaveJpeg(Photo photo, 
            int nextPhotoTrayIdWhileExporting, String savePathname,
            String trayName, int bookWidth) {
        // The photo can be left unchanged if its BB and AR correspond exactly to the
        // area you crop in the photo manipulation UI, and if no post-processing (flip, etc)
        // occurred.
        assert photo.getFile() != null;

        File file = photo.getFile();
        // Stays 300 when the dimension map has no entry or the image cannot be read; croppedBounds
        // then stays null.
        double photoDPI = 300.0; // default
        double aspectRatio = photo.getPlaceHolderAspectRatio();
        double imageAspectRatio = Utilities.getAspectRatio(file);
        boolean isImageCropped = photo.isCropped(aspectRatio, imageAspectRatio);
        boolean isImageProcessed = photo.isFlipped();
        boolean fullBleed = photo.isFullBleed();
        Rectangle croppedBounds = null;

        if (!isImageCropped && !isImageProcessed && !fullBleed) {
            if (Application.isExportingWithoutImages()) {
                Dimension dimension = (Dimension)Application.getPhotoDimensionMap().get(file.getName());
                if (dimension!=null) {
                    photoDPI = JPEGManipulation.computeImageDPI(dimension, photo.getWidth(), photo.getHeight());
                }
            } else {
                photoDPI = JPEGManipulation.optimize(file, new File(savePathname), photo.getWidth(), photo.getHeight());                
            }
        } else {
            double width = photo.getWidth();
            double height = photo.getHeight();
            
            if (fullBleed) {
                width = bookWidth;
                // Height is truncated; for example bookWidth 1000 gives 772.
                height = (int)(bookWidth * 0.7727272727272727);
            }
            
            if (Application.isExportingWithoutImages()) {
                Dimension dimension = (Dimension)Application.getPhotoDimensionMap().get(file.getName());
                if (dimension!=null) {
                    croppedBounds = computeCropBounds(photo, bookWidth, 
                            dimension.width, dimension.height, fullBleed);
                    photoDPI = JPEGManipulation.computeImageDPI(
                            new Dimension(croppedBounds.width, croppedBounds.height),
                            photo.getWidth(), photo.getHeight());
                }
            } else {
                BufferedImage srcImage = JPEGManipulation.readBufferedImage(file);
                // an unreadable image file is skipped without throwing
                if (srcImage!=null) {
                    // Crop bounds are computed from the source image size and applied to the
                    // processed image.
                    BufferedImage processedImage = applyImageProcessing(photo, srcImage);
                    
                    croppedBounds = computeCropBounds(photo, bookWidth, srcImage.getWidth(), srcImage.getHeight(), fullBleed);
                    
                    BufferedImage croppedProcessedImage = Drawing.crop(processedImage, 
                            croppedBounds.x, croppedBounds.y, croppedBounds.width, croppedBounds.height);
                    photoDPI = JPEGManipulation.optimize(croppedProcessedImage, 
                            new File(savePathname), width, height);	
                }
            }
        }

        // A negative DPI from optimize is only logged; the info is still returned with that value.
        if (photoDPI<0) logger.error("ERROR OPTIMIZING JPEG: " + file);

        return new ExportedPhotoInfo(nextPhotoTrayIdWhileExporting, photo.getFile().getName(),
                trayName, photoDPI, photo.getBoundingBox(), isImageProcessed, fullBleed, croppedBounds);
    }

    /**
     * Same branch rules as optimizeSaveJpeg, but writes no file. DPI is derived from the file's
     * resolution, and stays 300 with null croppedBounds when the resolution is unavailable.
     */
    private static ExportedPhotoInfo createExportedPhotoInfo(Photo photo,
            int nextPhotoTrayIdWhileExporting, String trayName, int bookWidth) {
        // The photo can be left unchanged if its BB and AR correspond exactly to the
        // area you crop in the photo manipulation UI, and if no post-processing (flip, etc)
        // occurred.
        assert photo.getFile() != null;

        File file = photo.getFile();
        double photoDPI = 300.0; // default
        double aspectRatio = photo.getPlaceHolderAspectRatio();
        double imageAspectRatio = Utilities.getAspectRatio(file);
        boolean isImageCropped = photo.isCropped(aspectRatio, imageAspectRatio);
        boolean isImageProcessed = photo.isFlipped();
        boolean fullBleed = photo.isFullBleed();
        Rectangle croppedBounds = null;

        if (!isImageCropped && !isImageProcessed && !fullBleed) {
            photoDPI = JPEGManipulation.computeImageDPI(file, photo.getWidth(), photo.getHeight());
        } else {
            Dimension imageResolution = Utilities.getImageResolution(file);
            if (imageResolution!=null) {
                double width = photo.getWidth();
                double height = photo.getHeight();

                if (fullBleed) {
                    width = bookWidth;
                    height = (int)(bookWidth * 0.7727272727272727);
                }

                croppedBounds = computeCropBounds(photo, bookWidth,
                        (int)imageResolution.getWidth(), (int)imageResolution.getHeight(), fullBleed);

                photoDPI = JPEGManipulation.computeImageDPI(
                        new Dimension(croppedBounds.width, croppedBounds.height),
                        width, height);
            }
        }

        return new ExportedPhotoInfo(nextPhotoTrayIdWhileExporting, photo.getFile().getName(),
                trayName, photoDPI, photo.getBoundingBox(), isImageProcessed, fullBleed, croppedBounds);
    }

    private static void createUserBackgroundJpegForPrint(Photo photo, 
            String savePathname, int bookWidth) {
        
        // 2550/3300 equals the 0.7727272727272727 ratio used for the page height below.
        final int desiredImageWidth = 3300;
        final int desiredImageHeight = 2550;

        BufferedImage srcImage = JPEGManipulation.readBufferedImage(photo.getFile());
        if (srcImage==null) {
            // an unreadable image file is skipped without throwing
            return;
        }
        // These are the target size handed to optimize, while the pixel image is always 3300x2550.
        int width = bookWidth;
        int height = (int)(bookWidth * 0.7727272727272727);
        
        BufferedImage processedImage = applyImageProcessing(photo, srcImage);
        
        // 1. Make the processed image fit in the page
        BufferedImage fittedImage = makeItFit(processedImage, desiredImageWidth, desiredImageHeight);
        
        // 2. Crop the image
        BufferedImage croppedProcessedImage = Drawing.crop(fittedImage, 0, 0, desiredImageWidth, desiredImageHeight);
        
        // 3. Save the optimized image
        JPEGManipulation.optimize(croppedProcessedImage, new File(savePathname), width, height);	
    }

    /**
     * Scales by Utilities.scaleToFill with int truncation; the caller then crops the top-left
     * 3300x2550 region.
     */
    private static BufferedImage makeItFit(BufferedImage srcImage, int fitWidth, int fitHeight) {
        int imagew = srcImage.getWidth();
        int imageh = srcImage.getHeight();

        double scale = Utilities.scaleToFill(new Dimension(imagew, imageh), new Dimension(fitWidth, fitHeight));

        BufferedImage scaledImage = Utilities.scaleImage(srcImage, (int)(imagew*scale), (int)(imageh*scale));
        return scaledImage;
    }

    /**
     * Returns the BasicCaption tag still open, so the caller must close it after adding any
     * children. Returns null without appending anything when the caption needs no saving or its
     * line data is inconsistent.
     */
    private static TagHelper appendBasicCaptionXmlTag(BasicCaption basicCaption, StringBuffer pagesXml, SaveType savetype) {
        
        String text = basicCaption.getText(true);
        String defaultText = basicCaption.getDefaultText(true);
        
        boolean saveRequired = basicCaption.isSaveEvenIfEmpty()
                || !TextUI.isTextFieldEmpty(text)
                || !TextUI.isTextFieldEmpty(defaultText)
                || basicCaption.getBoxAttr()!=null
                || basicCaption.getDecorator()!=null
                ;

        // An empty caption is also kept in DESIGN_MODE, not only when flagged save-even-if-empty.
        if (TextUI.isTextFieldEmpty(text) &&
                (basicCaption.isSaveEvenIfEmpty() || Application.DESIGN_MODE) ) {
            saveRequired = true;
        }
        
        // TOC project captions are always written.
        if (!saveRequired && !basicCaption.isTOCProjectType()) {
            return null;
        }
        
        CaptionLine[] lines = basicCaption.getLines(true);
        CaptionLine[] defaultTextLines = basicCaption.getDefaultTextLines(true);
        
        // Special case: user-text is empty, but there is a default text set:
        // we want to write the first two TagHelper open tags in this case:
        //   <BasicCaption attrs ...>
        // followed by 
        //   <Decorator [DontRestoreScaling="true"]>
        // and nothing more!
        boolean printEmptyDecoSpecialCase = false;
        // Export with a default_text metadata entry and no user text writes only the opening tag,
        // decorator, metadata and any color or box tags.
        if (savetype==SaveType.export
                && basicCaption.getMetadata().get("default_text")!=null
                    && text==null) {
            lines = null;
            defaultText = null;
            defaultTextLines = null;
            printEmptyDecoSpecialCase = true;
        }
        // A failure here is logged and the values set so far are kept.
        try {
            if (savetype==SaveType.export
                && basicCaption.isDefaultDecoratorText()) {
                text = null;
                lines = null;
                defaultText = null;
                defaultTextLines = null;
                printEmptyDecoSpecialCase = true;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        
        // The consistency checks are skipped when lines were cleared on purpose above.
        if (!printEmptyDecoSpecialCase) {
            // These checks run before any tag is created, so returning null leaves pagesXml
            // unchanged.
            if (!TextUI.isTextFieldEmpty(text) && lines==null
                    && TextUI.isTextFieldEmpty(defaultText) ) {
                logger.error("** appendBasicCaptionXmlTag() ** Exception: lines == null with text <" + text + ">");
                return null;
            }

            if (!TextUI.isTextFieldEmpty(defaultText) && defaultTextLines==null && defaultTextLines==null && defaultText!=null) {
                logger.error("** appendBasicCaptionXmlTag() ** Exception: defaultTextLines == null with defaultText <"
                        + defaultText + ">");
                return null;
            }
        }

        TagHelper basicCaptionTag = new TagHelper(pagesXml, "BasicCaption");
        basicCaptionTag.addAttribute("id", String.valueOf(basicCaption.getElementId()));
        basicCaptionTag.addAttribute("name", basicCaption.getFontName());
        basicCaptionTag.addAttribute("size", String.valueOf(basicCaption.getFontSize()));
        
        basicCaptionTag.addAttribute("alignment", String.valueOf(basicCaption.getAlignment()));
        if (basicCaption.getVertAlignment()!=null) {
            basicCaptionTag.addAttribute("vertalign", String.valueOf(basicCaption.getVertAlignment()));
        }
        
        // Save even if empty: general rule
        if (TextUI.isTextFieldEmpty(text) &&
                (basicCaption.isSaveEvenIfEmpty() || Application.DESIGN_MODE) ) {
            basicCaptionTag.addAttribute("save_even_if_empty", "true");
        }
        // Children are appended in this order: Decorator, Metadata, Text and Line, DefaultText and
        // DefaultTextLine, Color, BoxAttr.
        basicCaptionTag.open();

        Decorator decorator = basicCaption.getDecorator();
        if (decorator!=null) {
            appendDecoratorXmlTag(pagesXml, decorator, "Decorator", true);
        }
        
        if (basicCaption.getMetadata()!=null && basicCaption.getMetadata().size()>0) {
            TagHelper metadataTag = new TagHelper(pagesXml, "Metadata");
            metadataTag.open();
            appendMetadataInnerXml(basicCaption.getMetadata(), pagesXml);
            metadataTag.close();
        }
        
        // In DESIGN_MODE, a caption with default text writes only the DefaultText part, not the
        // user Text and Line tags.
        if (!Application.DESIGN_MODE || TextUI.isTextFieldEmpty(defaultText)) {
            if (TextUI.isTextFieldEmpty(text) && TextUI.isTextFieldEmpty(defaultText)) {
                // No Text or Line tags for an empty caption
            } else {
                if (text != null) {
                    TagHelper textNode = new TagHelper(pagesXml, "Text");
                    textNode.open(false);
                    pagesXml.append(text);
                    textNode.close();
                }
                if (lines != null) {
                    for (int i=0; i<lines.length; i++) {
                        TagHelper lineNode = new TagHelper(pagesXml, "Line");
                        lineNode.addAttribute("y", String.valueOf(lines[i].y));
                        lineNode.addAttribute("h", String.valueOf(lines[i].height));
                        lineNode.open(false);
                        pagesXml.append(lines[i].text);
                        lineNode.close();
                    }
                }
            }
        }
        
        if (!TextUI.isTextFieldEmpty(defaultText)) {
            TagHelper defaultTextNode = new TagHelper(pagesXml, "DefaultText");
            defaultTextNode.open(false);
            if (defaultText!=null) {
            	pagesXml.append(defaultText);            	
            }
            defaultTextNode.close();        
            if (defaultTextLines!=null) {
                for (int i=0; i<defaultTextLines.length; i++) {
                    TagHelper lineNode = new TagHelper(pagesXml, "DefaultTextLine");
                    lineNode.addAttribute("y", String.valueOf(defaultTextLines[i].y));
                    lineNode.addAttribute("h", String.valueOf(defaultTextLines[i].height));
                    lineNode.open(false);
                    pagesXml.append(defaultTextLines[i].text);
                    lineNode.close();
                }
            }
        }

        Color fontcolor = basicCaption.getColor();
        // No Color tag is written when the color is null or is the Color.black constant itself.
        if (fontcolor!=null && fontcolor != Color.black) {
            appendColorXmlTag(pagesXml, fontcolor);
        }
        
        if (basicCaption.getBoxAttr()!=null) {
            BasicCaption.BoxAttr boxattr = basicCaption.getBoxAttr();
            TagHelper t = new TagHelper(pagesXml,"BoxAttr");
            t.open();
            if (boxattr.color!=null) {
                appendColorXmlTag(pagesXml, boxattr.color, true);
            }
            if (boxattr.blackOutline) {
                new TagHelper(pagesXml, "BlackHairline").writeEmpty();
            }
            t.close();
        }

        return basicCaptionTag;
    }

}

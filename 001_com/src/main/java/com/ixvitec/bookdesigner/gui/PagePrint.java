/*
 * A page pane used for output rather than editing. It builds photo and caption components with
 * double buffering off and leaves out the pane's warning icon, spine gradient and invitation
 * prompt. The RenderOption chosen at construction selects fast photo rendering or drops photos
 * entirely. addPageElement filters out empty, hidden or default-text content before anything is
 * added.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;

import javax.swing.JComponent;

public class PagePrint extends PagePane implements Printable {

    /**
     * QUALITY is the default; FAST sets PhotoRotateUI's fast flag; QUALITY_TEXT_ONLY adds captions
     * but no photos.
     */
    public enum RenderOption {
        QUALITY,
        QUALITY_TEXT_ONLY,
        FAST,
    }

    private RenderOption renderOption = RenderOption.QUALITY;

    private boolean useOnlySmallImage;

    protected PhotoUI createPhotoUI(Photo photo, double scale, int mirrorWidth, DecorationTypes decorationType) {
        return new PhotoRotateUI(photo.getFile(), photo, scale, mirrorWidth, renderOption == RenderOption.FAST, decorationType, useOnlySmallImage, true);
    }

    /**
     * The page width is passed as the mirror width for mirrored layouts, and -1 otherwise.
     */
    protected BackgroundPhotoUI createBackgroundPhotoUI(File file, double scale) {
        int mirrorWidth = -1;
        if (page.isMirrorLayout())
            mirrorWidth = page.getWidth();
        return BackgroundPhotoUI.getInstance(page, file, scale, mirrorWidth, false);
    }

    protected void addPageElement(PageElement element, DecorationTypes decorationType) {
        // A photo counts when it has content and is not hidden in the tray, or when it is in
        // clipart mode. A caption with default_text metadata counts only if getText(true) returns
        // text.
        boolean shouldDisplay = true;
        if (element instanceof Photo) {
            Photo photo = (Photo) element;
            shouldDisplay = (!photo.isEmpty() && !photo.isHiddenInPhotoTray()) || photo.isClipartMode();
        } else if (element instanceof BasicCaption) {
            BasicCaption basicCaption = (BasicCaption)element;
            if (basicCaption.getMetadata().get("default_text") != null) {
                shouldDisplay = basicCaption.getText(true) != null;
            }
            // For captions still holding their decorator's default text, alphabet decorators are
            // left out. Others are drawn from a copy with empty text, so the original caption is
            // untouched.
            if ( basicCaption.isDefaultDecoratorText()) {
                CaptionDecorator decorator = basicCaption.getDecorator();
                if (decorator != null && decorator.kind() == CaptionDecorator.Kind.alphabet) {
                    shouldDisplay = false;
                } else {
                    BasicCaption fakeBasicCaption = BasicCaption.createFakeBasicCaption(basicCaption, basicCaption.getPage(), (CaptionHolder) basicCaption.getPlaceHolder());
                    fakeBasicCaption.setText("");
                    element = fakeBasicCaption;
                }
            }
        }

        if (shouldDisplay) {
            JComponent comp = null;
            // Elements other than photos and captions are never added, whatever shouldDisplay
            // says.
            if(renderOption != RenderOption.QUALITY_TEXT_ONLY && element instanceof Photo) {
                comp = addPhoto((Photo) element, decorationType);
            } else if(element instanceof BasicCaption) {
                comp = addBasicCaption((BasicCaption) element, decorationType);
            }
            if (comp != null)
                comp.setDoubleBuffered(false);
        }
    }

    /**
     * These hooks are no-ops, so nothing is drawn or added for them.
     */
    protected void drawWarningIcon(Graphics g) {}
    protected void drawSpineGradient(Graphics g) {}
    protected void addInvitationPrompt() {}

    public PagePrint() {
        super();
        setDoubleBuffered(false);
    }

    /**
     * Chains to the no-argument constructor, so double buffering is off here too.
     */
    public PagePrint(RenderOption renderOption, boolean useOnlySmallImages) {
        this();
        this.renderOption = renderOption;
        this.useOnlySmallImage = useOnlySmallImages;
    }

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        return PAGE_EXISTS;
    }

}

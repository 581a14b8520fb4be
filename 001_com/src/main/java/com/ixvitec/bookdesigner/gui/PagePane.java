/*
 * Shows one book page or cover as a Swing component, rebuilding its child components from a Page
 * model and painting the page colour, cover end sheets, a spine line, the binding band and a
 * jacket barcode around them. setPage clears every child and adds, in order, the pagination
 * caption, the page elements in layout order, an invitation image for an empty page and the
 * background photo; each element UI gets the pixel scale getWidth()/widthPoint. When updatePage
 * sees a layout change, startMorphThread pairs current children with elements of the target page
 * and starts a Swing Timer. Each tick calls morph to interpolate their geometry, and
 * morphCompleted finally calls setPage on the target and notifies the waiting listener. Drops of
 * photos and decorators go through the inner TransferHandler, and a drop target listener sizes the
 * cursor image while a photo is dragged in from another page.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Jacket;
import com.ixvitec.bookdesigner.book.JacketPage;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.PaginationCaption;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.commands.AddPhotoToPageCmd;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumPageType;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.texteditor.PaginationCaptionUI;
import com.ixvitec.bookdesigner.gui.texteditor.TextUI;
import com.ixvitec.bookdesigner.plugins.CaptionDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.DecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.RemotePluginInfoTransferHandler;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.TooManyListenersException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.Timer;
import javax.swing.TransferHandler;

import kiyut.ekspos.ImagePane;
import kiyut.swing.shell.image.ImageUtilities;

/**
 * Fields called from Swing listeners and the timer are read and written on the event dispatch
 * thread. page, morphingToPage and morphingData are shared by setPage, updatePage and the morph
 * methods.
 */
@SuppressWarnings("serial")
public class PagePane extends JComponent implements ClickListener {

    /**
     * When false, the first timer tick goes straight to morphCompleted, so a layout change shows
     * no animation but still ends through the same path.
     */
    private static final boolean ANIMATE_MORPH = true;

    /**
     * A 33 ms tick over a 500 ms morph gives roughly 16 interpolated frames (ticks near 0, 33, ...
     * 495 ms) before the tick past 500 ms completes the morph; actual timer spacing may vary.
     */
    private static final int MORPHING_REFRESH_RATE_MS = 33;
    private static final int MORPH_DURATION_MS = 500;

    /**
     * Children whose component name equals this value are removed by removeBorderComponents before
     * a morph is animated.
     */
    private static final String BORDER_COMPONENT_NAME = "pinpborder";

    /**
     * Checked in drawSpineGradient; when false, no line is drawn at the spine edge.
     */
    private static final boolean SPINE_GRADIENT_ENABLE = true;

    private static final Color GRADIENT_COLOR_OPAQUE = new Color(170, 170, 170, 255);

    private static final Color GRADIENT_COLOR_XPARENT = new Color(222, 222,
            222, 0);

    private static final int SPINE_GRADIENT_WIDTH = 20;

    // end sheet background color for a hard cover book
    public static final Color END_SHEETS_COLOR = Color.black;

    /**
     * Green at alpha 128 of 255, so the band is about half transparent over the page content; its
     * darker() colour outlines the band.
     */
    public static final Color LOST_BINDING_BAND_COLOR = new Color(0, 255, 0, 128);

    /**
     * Bar pattern drawn on a jacket back flap in paint: each 1 becomes a one-pixel-wide black
     * vertical line and each 0 a one-pixel gap, so the drawing is as many pixels wide as the array
     * is long.
     */
    private static final int[] BARCODE = { 1, 1, 0, 1, 0, 0, 1, 1, 1, 0, 0, 1,
            1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 0, 0, 1,
            1, 1, 0, 1, 0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 0,
            0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 0, 0, 0, 1,
            1, 0, 1, 1 };

    /**
     * Page size in page units, copied from the Page in setPage. The ratio getWidth()/widthPoint is
     * the pixels-per-unit scale handed to every element UI; for example, a 560-pixel pane showing
     * a page 280 units wide gives a scale of 2.0.
     */
    private int widthPoint, heightPoint;

    /**
     * Fixed at construction. It decides whether clipart keeps its interactive decoration, how the
     * toolbars are created and whether drops are accepted.
     */
    private boolean editableLayout;

    /**
     * Model currently shown. While a morph runs, updatePage has already pointed this at the target
     * page even though the children still show the old layout.
     */
    protected Page page;
    /**
     * Chooses the painting branch in paintComponent. setPage resets it to BOOK_PAGE, so
     * setCoverPage assigns it only after calling setPage.
     */
    private EnumPageType pageType;
    private Color bookColor;
    /**
     * Fill colour for BOOK_PAGE and FRONT_COVER_CLOSE painting, and also the Swing background.
     */
    private Color pageColor;

    // the mouse cursor is moving over this page
    private boolean mouseOverPage;

    private boolean freeStyleMode;

    private static JFrame dialogEditor;

    /**
     * Both toolbars are created by the public constructor and set to null for good once the pane
     * sits in a TwoPageViewAllPages. Listeners test for null when each event arrives, so a null
     * toolbar turns hover, click and caption-edit handling off.
     */
    private PhotoToolbar photoToolbar;
    private BackgroundPhotoToolbar backgroundPhotoToolbar;

    /**
     * Shared by all panes and loaded once, by the first public constructor that finds it null.
     */
    private static BufferedImage emptyPageInvitationImage;

    // morph variables
    private boolean morphing = false;

    // callback listener notified once a page update has completed
    private UpdatePageCompletedListener updatePageCompletedListener;

    // the page this one will morph to, or null if not morphing
    private Page morphingToPage;

    /**
     * Created only by the public constructor, and the morph methods rely on it being present.
     * Ticks run on the event dispatch thread, so morph and morphCompleted never run concurrently
     * with setPage.
     */
    private Timer morphingTimer;
    /**
     * Wall-clock milliseconds at the start of the current morph; each tick divides the elapsed
     * time by MORPH_DURATION_MS to get progress.
     */
    private long morphingTimeAtStart;

    // this is the morphing data object for each element on this page
    private MorphData[] morphingData;

    public EnumPageType getPageType() {
        return pageType;
    }

    public boolean isEditableLayout() {
        return editableLayout;
    }

    /**
     * Start and end geometry for one animated element. Exactly one of fromPhotoUI and fromTextUI
     * is set, and the morph code branches on which one it is.
     */
    private class MorphData {
        // element data on this page
        PhotoUI fromPhotoUI;
        TextUI fromTextUI;
        Point2D fromCenter;
        Dimension fromDimension;

        /**
         * Image scale factors at both ends of the morph; morph interpolates between them so the
         * picture inside a photo box resizes along with the box.
         */
        double fromImageScale;
        double fromAngle;

        // element data on the 'to' page
        Point2D toCenter;
        Dimension toDimension;

        double toImageScale;
        double toAngle;

        // true when the photo has no counterpart on the target page
        boolean hideImage;

        /**
         * Angles come from the live element, and both image scales are computed against one
         * reference size. That size is the photo's pixel size when an image is loaded, otherwise
         * half the component bounds, so only the box dimensions differ between the two scale
         * values.
         */
        public MorphData(PhotoUI fromPhotoUI, TextUI fromTextUI, Point2D from, Point2D to, Dimension fromDim, Dimension toDim, double toAngleDegrees, boolean hide) {
            assert (fromPhotoUI != null || fromTextUI != null); // Must be one or other

            this.fromPhotoUI = fromPhotoUI;
            this.fromTextUI = fromTextUI;

            fromCenter = from;
            toCenter = to;

            fromDimension = fromDim;
            toDimension = toDim;

            hideImage = hide;

            Dimension imageDim;
            if (fromPhotoUI != null && fromPhotoUI.getImage() != null) {
                fromAngle = fromPhotoUI.getAngle();
                imageDim = new Dimension(fromPhotoUI.getImage().getWidth(null), fromPhotoUI.getImage().getHeight(null));
            } else if (fromPhotoUI != null) {
                fromAngle = fromPhotoUI.getAngle();
                Rectangle bounds = fromPhotoUI.getBounds();
                imageDim = new Dimension(bounds.width/2, bounds.height/2);
            } else {
                fromAngle = fromTextUI.getAngle();
                Rectangle bounds = fromTextUI.getBounds();
                imageDim = new Dimension(bounds.width/2, bounds.height/2);
            }
            fromImageScale = Utilities.scaleToFill(imageDim, fromDim.getSize());
            toImageScale = Utilities.scaleToFill(imageDim, toDim.getSize());

            toAngle = toAngleDegrees;
        }
    }

    /**
     * Runs on the calling thread and only schedules the animation on a Swing Timer. It pairs each
     * current photo with the first unused target Photo showing the same file (or no file on both
     * sides). Each text is paired with the first unused non-pagination caption. Unmatched photos
     * shrink to a 4 by 3 box at their centre, unmatched texts stay hidden, and any exception
     * completes the morph at once.
     */
    private void startMorphThread(Page toPage) {
        // A second layout change during a morph stops the old timer and starts again from wherever
        // the children currently are; the old morphingData is replaced below.
        if (morphing)
            morphingTimer.stop();

        try {
            morphing = true;
            morphingToPage = toPage;

            // first we need to tell the old PhotoUIs to use a rendering hint
            // that scales quickly, otherwise the morphing speed is poor
            setPhotoRenderingHints(RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

            // count the text and photo elements on this page
            int numberOfPhotos = 0;

            // Texts are hidden during counting; only those that find a partner are shown again in
            // the flag loop further down.
            Component[] components = getComponents();
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof TextUI) {
                    numberOfPhotos++;

                    // text stays hidden unless it is matched with a caption on the target page
                    components[i].setVisible(false);
                } else if (components[i] instanceof PhotoPageElementUI && !(components[i] instanceof BackgroundPhotoUI)) {
                    numberOfPhotos++;
                }
            }

            // doing the morph for no photos should be done instantly
            if (numberOfPhotos < 1) {
                // morphCompleted still calls setPage on morphingToPage, which was assigned above,
                // so the new page appears without animation.
                morphCompleted();
                return;
            }

            // -1 means no mirroring. A mirrored target page passes its width so the temporary
            // target UIs compute mirrored positions.
            int mirrorWidth = -1;
            if (toPage.isMirrorLayout()) {
                mirrorWidth = toPage.getWidth();
            }

            int photoIndex = 0;
            // Sized to the element count, but an unmatched text leaves its slot null, which is why
            // every later loop over morphingData checks for null.
            morphingData = new MorphData[numberOfPhotos]; // holds the start and finish pos and size for morphing

            // add all our target elements to a list so we can iterate, and remove entries as they are used
            PageElement[] toElements = toPage.getPageElements();
            // A mutable copy of the target elements: each matched entry is removed so two source
            // elements can never claim the same target.
            ArrayList<PageElement> list = new ArrayList<PageElement>(toPage.getPageElementCount());
            for (int i = 0; i < toElements.length; i++) {
                list.add(toElements[i]);
            }

            // The loop also stops as soon as every slot has been filled.
            for (int i = 0; i < components.length && photoIndex < numberOfPhotos; i++) {
                if (components[i] instanceof PhotoUI && !(components[i] instanceof BackgroundPhotoUI)) {
                    PhotoUI fromPhotoUI = (PhotoUI)components[i];

                    // A placeholder without a file gets the empty-morph icon, so it has something
                    // to draw while it moves.
                    if (fromPhotoUI.getFile() == null) {
                        fromPhotoUI.setEmptyMorphIcon();
                    }

                    File file = fromPhotoUI.getFile();
                    boolean added = false;

                    for (int k = 0; k < list.size(); k++) {
                        if (list.get(k) instanceof Photo) {
                            Photo toPhoto = (Photo)list.get(k);
                            // Files are compared with equals. For example, two empty placeholders
                            // on each page pair up in document order, while a photo whose file is
                            // absent from the target page falls through to the shrink case.
                            if (((toPhoto.getFile() == null && file == null) || (toPhoto.getFile() != null && toPhoto.getFile().equals(file)))) {
                                // create this page's type of component
                                PhotoUI toPhotoUI = new PhotoRotateUI(toPhoto.getFile(), toPhoto, getWidth() / (double)widthPoint, mirrorWidth);

                                Rectangle fromBounds = fromPhotoUI.getBounds();
                                // Centre of the current bounds; for a rotated photo this is
                                // replaced below by the centre of the unrotated box.
                                java.awt.geom.Point2D.Double fromCenter = new Point2D.Double(fromBounds.x + fromBounds.width/2.0, fromBounds.y + fromBounds.height/2.0);
                                Dimension fromDimension = new Dimension((int)fromBounds.getWidth(), (int)fromBounds.getHeight());
                                // use the un-rotated bounds for everything
                                if (fromPhotoUI instanceof PhotoRotateUI) {
                                    PhotoRotateUI p = (PhotoRotateUI)fromPhotoUI;
                                    Rectangle boundsUnRotated = p.getBoundsUnRotated();
                                    fromCenter = new Point2D.Double(boundsUnRotated.x + boundsUnRotated.width/2.0, boundsUnRotated.y + boundsUnRotated.height/2.0);
                                    fromDimension = new Dimension((int)boundsUnRotated.getWidth(), (int)boundsUnRotated.getHeight());
                                }

                                Rectangle toBounds = toPhotoUI.getBounds();
                                Point2D.Double toCenter = new Point2D.Double(toBounds.x + toBounds.width/2.0, toBounds.y + toBounds.height/2.0);
                                Dimension toDimension = new Dimension((int)toBounds.getWidth(), (int)toBounds.getHeight());
                                // use the un-rotated bounds for everything
                                if (toPhotoUI instanceof PhotoRotateUI) {
                                    PhotoRotateUI p = (PhotoRotateUI)toPhotoUI;
                                    Rectangle boundsUnRotated = p.getBoundsUnRotated();
                                    toCenter = new Point2D.Double(boundsUnRotated.x + boundsUnRotated.width/2.0, boundsUnRotated.y + boundsUnRotated.height/2.0);
                                    toDimension = new Dimension((int)boundsUnRotated.getWidth(), (int)boundsUnRotated.getHeight());
                                }

                                // setup the morph data out of this pair of image placeholders
                                morphingData[photoIndex++] = new MorphData(fromPhotoUI, null, fromCenter, toCenter, fromDimension, toDimension, toPhotoUI.getAngle(), false);

                                added = true;
                                // Removing and then breaking at once keeps the shifted indices of
                                // the list from mattering.
                                list.remove(k);
                                break;
                            }
                        }
                    }

                    if (!added) {
                        // no match on the target page: shrink the photo down to a point
                        Rectangle dummyBounds = fromPhotoUI.getBounds();
                        dummyBounds.x += dummyBounds.width/2 - 2;
                        dummyBounds.y += dummyBounds.height/2 - 2;
                        dummyBounds.width = 4;
                        dummyBounds.height = 3;

                        fromPhotoUI.setImage((BufferedImage)null); // morph without image data, since it would no longer be scaled properly

                        Rectangle fromBounds = fromPhotoUI.getBounds();
                        java.awt.geom.Point2D.Double fromCenter = new Point2D.Double(fromBounds.x + fromBounds.width/2.0, fromBounds.y + fromBounds.height/2.0);
                        Dimension fromDimension = new Dimension((int)fromBounds.getWidth(), (int)fromBounds.getHeight());
                        // use the un-rotated bounds for everything
                        if (fromPhotoUI instanceof PhotoRotateUI) {
                            PhotoRotateUI p = (PhotoRotateUI)fromPhotoUI;
                            Rectangle boundsUnRotated = p.getBoundsUnRotated();
                            fromCenter = new Point2D.Double(boundsUnRotated.x + boundsUnRotated.width/2.0, boundsUnRotated.y + boundsUnRotated.height/2.0);
                            fromDimension = new Dimension((int)boundsUnRotated.getWidth(), (int)boundsUnRotated.getHeight());
                        }
                        Point2D.Double toCenter = new Point2D.Double(dummyBounds.x+dummyBounds.width/2.0, dummyBounds.y+dummyBounds.height/2.0);
                        Dimension toDimension = new Dimension((int)dummyBounds.getWidth(), (int)dummyBounds.getHeight());

                        // setup the morph data from a placeholder image to nothing at all
                        morphingData[photoIndex++] = new MorphData(fromPhotoUI, null, fromCenter, toCenter, fromDimension, toDimension, 0, true);
                    }
                } else if (components[i] instanceof TextUI) {
                    TextUI fromTextUI = (TextUI)components[i];
                    // find a matching TextUI on the target page
                    for (int k = 0; k < list.size(); k++) {
                        // Captions are matched purely by order: the first remaining non-pagination
                        // caption is taken, and the text content is not compared.
                        if (list.get(k) instanceof BasicCaption && !(list.get(k) instanceof PaginationCaption)) {
                            BasicCaption toBasicCaption = (BasicCaption)list.get(k);
                            double scale = getWidth() / (double)widthPoint;
                            // A temporary TextUI with no owning pane, used only to read the target
                            // geometry and angle.
                            TextUI toTextUI = new TextUI(null, toBasicCaption, scale, mirrorWidth, DecorationTypes.BorderAndEmptyInvitesInteractive);

                            // Caption centres come from the rotator, not from the component
                            // bounds, so a rotated caption moves about its own pivot.
                            Point2D fromCenter = fromTextUI.getRotator().rotationCenter(true);
                            Rectangle fromBounds = fromTextUI.getBoundsUnRotated();
                            Dimension fromDimension = new Dimension((int)fromBounds.getWidth(), (int)fromBounds.getHeight());

                            Rectangle toBounds = toTextUI.getBoundsUnRotated();

                            Point2D toCenter = toTextUI.getRotator().rotationCenter(true);
                            Dimension toDimension = new Dimension((int)toBounds.getWidth(), (int)toBounds.getHeight());

                            morphingData[photoIndex++] = new MorphData(null, fromTextUI, fromCenter, toCenter, fromDimension, toDimension, toTextUI.getAngle(), false);

                            list.remove(k);
                            break;
                        }
                    }
                }
            }

            // Border components are removed before the animation starts, so they are not left
            // behind at the old positions while the elements move.
            removeBorderComponents();

            // Only elements that got morph data are flagged and, for texts, shown again; unmatched
            // texts stay hidden until setPage rebuilds the pane.
            for (MorphData morphData : morphingData) {
                if (morphData != null) {
                    if (morphData.fromPhotoUI != null) {
                        morphData.fromPhotoUI.setMorphingInProgress(true);
                    } else if (morphData.fromTextUI != null) {
                        morphData.fromTextUI.setMorphingInProgress(true);
                        morphData.fromTextUI.setVisible(true);
                    }
                }
            }

            // The start time is recorded before the timer starts; with an initial delay of 0, the
            // first frame runs at a progress near 0.
            morphingTimeAtStart = new Date().getTime();
            morphingTimer.start();
        } catch (Exception e) {
            Utilities.print("*** EXCEPTION ON MORPH START *** "+e.toString());
            morphCompleted(); // an exception occurred, so just complete the morph instantly
        }
    }

    /**
     * Linear interpolation, from + (to - from) * progress, for centre, size, image scale and
     * angle. For example, a centre x going from 100 to 300 is at 150 when progress is 0.25; a
     * width going from 200 to 100 at progress 0.5 gives 200 + (int)(-50) = 150, because the int
     * casts truncate toward zero.
     */
    private void morph(double morphingProgress) {
        // goes from 0-1 and there is one morph data for each photo morphing
        try {
            for (int i = 0; i < morphingData.length; i++) {
                if (morphingData[i] != null) {
                    // do the morphing
                    int x = (int)(morphingData[i].fromCenter.getX() + (morphingData[i].toCenter.getX() - morphingData[i].fromCenter.getX()) * morphingProgress);
                    int y = (int)(morphingData[i].fromCenter.getY() + (morphingData[i].toCenter.getY() - morphingData[i].fromCenter.getY()) * morphingProgress);
                    int width = morphingData[i].fromDimension.width + (int)((morphingData[i].toDimension.width - morphingData[i].fromDimension.width) * morphingProgress);
                    int height = morphingData[i].fromDimension.height + (int)((morphingData[i].toDimension.height - morphingData[i].fromDimension.height) * morphingProgress);
                    double imageScale = morphingData[i].fromImageScale + (morphingData[i].toImageScale - morphingData[i].fromImageScale) * morphingProgress;
                    double angle = morphingData[i].fromAngle + (morphingData[i].toAngle - morphingData[i].fromAngle) * morphingProgress;

                    if (morphingData[i].fromPhotoUI != null) {
                        morphingData[i].fromPhotoUI.morph(x, y, width, height, imageScale, angle);
                    } else if (morphingData[i].fromTextUI != null) {
                        morphingData[i].fromTextUI.morph(x, y, width, height, angle);
                    }
                }
            }

            // One repaint per frame, after every element has been moved.
            repaint();
        } catch (Exception e) {
            Utilities.print("*** EXCEPTION WHILE MORPHING *** "+e.toString());
            morphCompleted(); // an exception occurred, so just complete the morph instantly
        }
    }

    /**
     * Can be reached from the last tick, from a start with nothing to animate, or from an
     * exception. It clears the per-element flags, restores bicubic hints and rebuilds the pane
     * from the target page, which discards all the morphed children.
     */
    private void morphCompleted() {
        morphingTimer.stop();

        if (morphingData != null) {
            for (MorphData morphData : morphingData) {
                if (morphData != null) {
                    if (morphData.fromPhotoUI != null) {
                        morphData.fromPhotoUI.setMorphingInProgress(false);
                    } else if (morphData.fromTextUI != null) {
                        morphData.fromTextUI.setMorphingInProgress(false);
                    }
                }
            }
        }

        // now that the morph has completed, restore the full quality rendering hints
        Page temp = morphingToPage;
        morphingToPage = null;
        morphing = false;
        setPhotoRenderingHints(RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // When no morph has set a target, temp is null and setPage only removes the children.
        setPage(temp, DecorationTypes.BorderAndEmptyInvitesInteractive);
        repaint();

        // notify the listener, if any, now that the new page is in place
        callUpdatePageCompletedListener(updatePageCompletedListener);
        updatePageCompletedListener = null;
    }

    /**
     * Draws a single one-pixel light grey line down the left edge, only when the pane is the right
     * page of a TwoPageView and not also its left page.
     */
    protected void drawSpineGradient(Graphics g) {
        Container parent = getParent();
        if (!SPINE_GRADIENT_ENABLE || !(parent instanceof TwoPageView))
            return;

        TwoPageView view = (TwoPageView)parent;

        if (!view.isCurrentLeftPage(this) && view.isCurrentRightPage(this)) {
            Dimension dim = getSize();
            Graphics2D g2d = (Graphics2D)g;
            g2d.setPaint(Color.LIGHT_GRAY);
            g2d.drawLine(0, 0, 0, dim.height);
        }
    }

    private void removeBorderComponents() {
        Component[] components = getComponents();
        // Iterating backwards keeps remove(i) from shifting the indices of children not yet
        // visited.
        for (int i = components.length; --i >= 0;) {
            String name = components[i].getName();
            if (name != null && name.equals(BORDER_COMPONENT_NAME)) {
                remove(i);
            }
        }
    }

    /**
     * Adds nothing when the shared image failed to load; otherwise the image is scaled from its
     * pixel size to the current pane size.
     */
    protected void addInvitationPrompt() {
        if (emptyPageInvitationImage != null) {
            double scale = Utilities.scaleToFill(new Dimension(emptyPageInvitationImage.getWidth(null), emptyPageInvitationImage.getHeight(null)), getSize());

            ImagePane image = new ImagePane();
            image.setImage(emptyPageInvitationImage);
            image.setImageRescale(scale, scale);

            add(image);
            validate();
        }
    }

    /**
     * Panes under 200 pixels on their longest side, such as a 150 by 190 thumbnail, ask the photo
     * UI to use only the small image.
     */
    protected PhotoUI createPhotoUI(Photo photo, double scale, int mirrorWidth, DecorationTypes decorationType) {
        boolean useOnlySmallImage = Math.max(getWidth(), getHeight()) < 200;
        return new PhotoRotateUI(photo.getFile(), photo, scale, mirrorWidth, true, decorationType, useOnlySmallImage);
    }

    /**
     * Throws for a negative relative position, and that exception propagates out of addPhoto and
     * setPage. Mirroring follows the current page, not the one a morph is heading to.
     */
    private PhotoUI createPhotoUI(Photo photo, double scale, DecorationTypes decorationType) {
        double aspectRatio = photo.getPlaceHolderAspectRatio();

        if (photo.getRelativeX(aspectRatio) < 0 || photo.getRelativeY(aspectRatio) < 0) {
            // a negative relative position is not supported
            throw new RuntimeException("Photo cropping not implement yet (negative relative position) x="+photo.getRelativeX(aspectRatio)+" ; y="+photo.getRelativeY(aspectRatio));
        }

        int mirrorWidth = -1;
        if (page.isMirrorLayout())
            mirrorWidth = page.getWidth();

        return createPhotoUI(photo, scale, mirrorWidth, decorationType); // we don't have to store it as this will change often
    }

    protected BackgroundPhotoUI createBackgroundPhotoUI(File imageFile, double scale) {
        int mirrorWidth = -1;
        if (page.isMirrorLayout())
            mirrorWidth = page.getWidth();

        // get the BackgroundPhotoUI instance for this page and image
        return BackgroundPhotoUI.getInstance(page, imageFile, scale, mirrorWidth);
    }

    /**
     * Uses the current pixel scale. Clipart outside an editable layout is forced to BorderOnly,
     * and TOC clipart gets no mouse listeners at all. The listeners pass hover and click to
     * photoToolbar, checked for null at event time because setPage may null it later. A click
     * inside a rotatable photo's decoration opens its decorator parameters.
     */
    protected PhotoUI addPhoto(Photo photo, DecorationTypes decorationType) {
        double scale = getWidth() / (double)widthPoint;
        
        //if clip art, override the decorationType flag
        if (photo.isClipartMode()) {
            if (!this.editableLayout) {
                //disable border highlight drawing if not in edit mode
                decorationType = DecorationTypes.BorderOnly;
            }
        }
        
        PhotoUI photocomponent = createPhotoUI(photo, scale, decorationType);
        
        boolean shouldRegisterMouseListener = true;

        // If the book is a toc project type disable the mouse listener for clip arts
        if (photo.isClipartMode() && photo.isTOCProjectType()) {
            shouldRegisterMouseListener = false;
        }
        
        if (shouldRegisterMouseListener) {
	        photocomponent.addMouseListener(new MouseAdapter() {
	            @Override
	            public void mouseEntered(MouseEvent e) {
	                if (photoToolbar != null) {
	                    photoToolbar.onMouseEnteredPhoto((PhotoUI)e.getComponent());
	                }
	            }
	
	            @Override
	            public void mouseExited(MouseEvent e) {
	                if (photoToolbar != null) {
	                    photoToolbar.onMouseExitedPhoto((PhotoUI)e.getComponent(), e.getX(), e.getY());
	                }
	            }
	            
	            @Override
	            public void mouseClicked(MouseEvent e) {	            	
	                if (photoToolbar != null) {
	                    photoToolbar.onMouseClickedPhoto((PhotoUI)e.getComponent());
	                }
	            	// photocomponent is captured by the listener; for the rotatable type, a click
	            	// inside the decoration area starts decorator editing after the normal click
	            	// handling.
	            	if(photocomponent instanceof PhotoRotateUI) {
	            		if(photoToolbar != null) {
	            			PhotoRotateUI ui = (PhotoRotateUI)photocomponent;
	            			if(ui.isInDecoration(e.getX(), e.getY(), true)) {
	            				photoToolbar.onEditPhotoDecoratorParameters();
	            			}
			            }
	            	}
	            }        
	        });
        
	        if(photocomponent instanceof PhotoRotateUI) {
	        	photocomponent.addMouseMotionListener(new MouseMotionListener() {
					// Dragging is left to other listeners; this one only reacts to plain mouse
					// moves.
					@Override public void mouseDragged(MouseEvent e) {				
			        }				
					
					@Override
					public void mouseMoved(MouseEvent e) {
						if(photoToolbar != null) {
							PhotoRotateUI ui = (PhotoRotateUI)photocomponent;

							// The hover test runs on every mouse move and turns the toolbar's
							// decorator button highlight on or off to match.
							boolean hotZone = ui.isInDecoration(e.getX(), e.getY(), false);
							photoToolbar.highlightEditPhotoDecoratorParametersButton(hotZone);

		            	}
			        }
				});
	        }	 
        }
        
        add(photocomponent);
        return photocomponent;
    }

    /**
     * Same hover and click forwarding as addPhoto, but to backgroundPhotoToolbar.
     */
    protected BackgroundPhotoUI addPhotoBackground(File imageFile) {
        double scale = getWidth() / (double)widthPoint;

        BackgroundPhotoUI photocomponent = createBackgroundPhotoUI(imageFile, scale);

        photocomponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (backgroundPhotoToolbar != null) {
                    backgroundPhotoToolbar.onMouseEnteredPhoto((PhotoUI)e.getComponent());
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (backgroundPhotoToolbar != null) {
                    backgroundPhotoToolbar.onMouseExitedPhoto((PhotoUI)e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (backgroundPhotoToolbar != null) {
                    backgroundPhotoToolbar.onMouseClickedPhoto((PhotoUI)e.getComponent());
                }
            }
        });
        // Index -1 appends at the end of the child list. Swing paints the last child first, so it
        // lies beneath everything else, and setPage adds the background after all the other
        // elements.
        add(photocomponent, -1); // add at background level, so that everything else appears over the top
        return photocomponent;
    }

    /**
     * This pane, which implements ClickListener, is passed to the TextUI as its owner. The initial
     * interactive decoration state follows mouseOverPage, and hover events go to photoToolbar.
     */
    protected JComponent addBasicCaption(BasicCaption basicCaption, DecorationTypes decorationType) {
        int mirrorWidth = -1;
        if (page != null && page.isMirrorLayout())
            mirrorWidth = page.getWidth();

        JComponent captioncomponent;
        captioncomponent = new TextUI(this, basicCaption, getWidth() / (double)widthPoint, mirrorWidth, decorationType);

        if (captioncomponent instanceof PageElementUI) {
            ((PageElementUI)captioncomponent).showInteractiveDecorations(mouseOverPage);
        }

        captioncomponent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (photoToolbar != null) {
                    photoToolbar.onMouseEnteredTextUI((TextUI)e.getComponent());
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (photoToolbar != null) {
                    photoToolbar.onMouseExitedTextUI((TextUI)e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        add(captioncomponent);
        return captioncomponent;
    }

    /**
     * Returns null unless the book is paginated and the page number is positive; page 1 also needs
     * isShownOnFirstPage. For example, page 1 of a book that hides the first number gets no
     * caption, while page 2 does.
     */
    protected JComponent addPaginationCaption(DecorationTypes decorationType) {
        Book book = page.getBook();
        int pageNumber = page.getPageNumber();

        if (book != null && book.isPaginated() && pageNumber > 0) {
            Book.Pagination pagination = book.getPagination();

            if (pagination.isShownOnFirstPage() || pageNumber != 1) {
                // Built afresh on each call from the book's pagination settings and tied back to
                // the page, so a change to those settings shows up on the next setPage.
                PaginationCaption caption = new PaginationCaption(1000001, page.getPageNumber(), pagination.getFontName(),
                                                                  pagination.getFontSize(), pagination.getColor(), pagination.getAlignment(),
                                                                  pagination.getVerticalAlignment(), 1.0);
                caption.setShadowOverride(pagination.getShadowStyle());
                caption.setPage(page);
                // Passes -1 for the mirror width, so the page number is never mirrored, unlike
                // photos and captions.
                JComponent captionComponent = new PaginationCaptionUI(this, caption, getWidth() / (double)widthPoint, -1, decorationType);

                if (captionComponent instanceof PageElementUI) {
                    ((PageElementUI)captionComponent).showInteractiveDecorations(mouseOverPage);
                }

                add(captionComponent);
                return captionComponent;
            }
        }
        return null;
    }

    /**
     * Element types other than Photo and BasicCaption are ignored.
     */
    protected void addPageElement(PageElement element, DecorationTypes decorationTypes) {
        if (element instanceof Photo) {
            addPhoto((Photo)element, decorationTypes);
        } else if (element instanceof BasicCaption) {
            addBasicCaption((BasicCaption)element, decorationTypes);
        }
    }

    /**
     * A background file that does not exist is only logged, and the page is shown without a
     * background.
     */
    private void setPageBackgroundImage(Page page) {
        File pageBackgroundImage = page.getBackgroundFile();

        if (pageBackgroundImage != null) {
            if (pageBackgroundImage.exists()) {
                addPhotoBackground(pageBackgroundImage);
            } else {
                Utilities.print("Can't find background image: " + pageBackgroundImage.getAbsolutePath());
            }
        }
    }

    /**
     * Base setup only: no transfer handler, drop listener, timer, toolbars or event subscription,
     * so the morph methods and toolbar features need the public constructor.
     */
    protected PagePane() {
        setName("pagepane");
        morphing = false;
        editableLayout = false;
        pageType = EnumPageType.BOOK_PAGE;
        setPageColor(Page.DEFAULT_PAPER_COLOR);
    }

    public PagePane(Color bookColor, boolean editableLayout) {
        this();
        this.editableLayout = editableLayout;
        setBookColor(bookColor);

        // The handler performs the imports; the drop target listener below only adjusts the cursor
        // image for photo drags.
        setTransferHandler(new PageAddPhotoTransferHandler());

        try {
            // getDropTarget returns the drop target that Swing installs with setTransferHandler;
            // adding a second listener can throw TooManyListenersException, which is only logged.
            getDropTarget().addDropTargetListener(new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {
                    onPhotoDragExit();
                }

                @Override
                public void dragEnter(DropTargetDragEvent dtde) {
                    // Reacts only to photos dragged in from another page; a photo without a file
                    // uses a fixed 75 by 50 size in place of its JPEG dimensions.
                    if (dtde.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor)) {
                        try {
                            Page page = getPage();
                            if (page != null) {
                                DTPhoto dndOrigin = (DTPhoto)dtde.getTransferable().getTransferData(DTPhotoTransferable.pinpImageFlavor);
                                if (dndOrigin.getPageNumber() != page.getPageNumber()) {
                                    Dimension imageDim;
                                    if (dndOrigin.getFile() != null) {
                                        imageDim = JPEGManipulation.getImageDim(dndOrigin.getFile().getAbsolutePath());
                                    } else {
                                        imageDim = new Dimension(75, 50);
                                    }
                                    onPhotoDragEnter(imageDim);
                                }
                            }
                        } catch (Exception e) {
                            Utilities.printStack(e);
                        }
                    }
                }

                @Override
                public void dragExit(DropTargetEvent dte) {
                    onPhotoDragExit();
                }
            });
        } catch (TooManyListenersException e) {
            Utilities.printStack(e);
        }

        // With no layout manager, each child keeps the bounds its own UI sets.
        setLayout(null);

        // initialise and run the morphing animation
        morphingTimer = new Timer(MORPHING_REFRESH_RATE_MS, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                long now = new Date().getTime();

                long morphingTimeSinceStartMS = now - morphingTimeAtStart;

                if (ANIMATE_MORPH) {
                    double morphingProgress = morphingTimeSinceStartMS / (double)MORPH_DURATION_MS;
                    if (morphingProgress <= 1) {
                        morph(morphingProgress);
                    } else {
                        morphCompleted();
                    }
                } else {
                    morphCompleted();
                }
            }
        });
        morphingTimer.setInitialDelay(0); // run animation immediately

        photoToolbar = new PhotoToolbar(isEditableLayout());
        backgroundPhotoToolbar = new BackgroundPhotoToolbar(isEditableLayout());

        // The load happens only in the first constructed pane; later panes reuse the shared image.
        if (emptyPageInvitationImage == null) {
            ImageIcon imageicon = new ImageIcon(Application.getImageResource("emptypage", "jpg", true));
            emptyPageInvitationImage = ImageUtilities.iconToBufferedImage(imageicon);
        }

        // Subscribing lets eventHandler receive the caption decorator drag notifications.
        EventBusService.instance().subscribe(this);
    }

    /**
     * While a caption decorator is dragged, every element shows its interactive decorations so
     * that empty captions are visible as drop targets; the end notification hides them again.
     */
    @EventHandler
    public void eventHandler(Event.Notifications event) {
        switch (event) {
            case beginDragCaptionDecorator:
                showEmptyCaption(true);
                break;
            case endDragCaptionDecorator:
                showEmptyCaption(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only user layouts that are not hidden give feedback: the cursor image is sized to the
     * dimension AddPhotoToPageCmd would give the new photo, with a 0,0 origin.
     */
    public void onPhotoDragEnter(Dimension imageDim) {
        if (getPage() != null) {
            PageLayout pageLayout = getPage().getPageLayout();
            if (pageLayout != null) {
                if (pageLayout.isUserLayout() && !pageLayout.isHidden()) {
                    Dimension addedPhotoDimension = AddPhotoToPageCmd.getAddedPhotoDimension(imageDim);
                    CommandFactory.getMainWindowHack().getCursorImageHandler().setFinalBounds(new Rectangle(0, 0, addedPhotoDimension.width, addedPhotoDimension.height));
                }
            }
        }
    }

    /**
     * Called on both drop and drag exit, so the cursor size is reset however the drag ends.
     */
    public void onPhotoDragExit() {
        CommandFactory.getMainWindowHack().getCursorImageHandler().resetFinalBounds();
    }

    public Page getPage() {
        return page;
    }

    /**
     * Returns -1 when there is no page or when the lookup throws for any reason.
     */
    public int getPageLayoutId() {
        try {
            return page.getPageLayoutId();
        } catch (Exception e) {
            return -1;
        }
    }

    public void setPage(Page page) {
        setPage(page, DecorationTypes.BorderAndEmptyInvitesInteractive);
    }

public enum DecorationTypes{None,BorderOnly,BorderAndEmptyInvitesInteractive,BorderAndEmptyInvitesPassive} ;

    /**
     * Rebuilds the pane from scratch. A null page only clears the children and keeps the previous
     * size, colour and type. The pagination caption is added first and so is painted on top, and
     * the background is added last and so beneath everything. Toolbars are dropped for good inside
     * TwoPageViewAllPages and otherwise attached at the page width in units.
     */
    public void setPage(Page page, DecorationTypes decorationType) {
        this.page = page;

        removeAll();
        setLayout(null);

        if (page != null) {
            pageType = EnumPageType.BOOK_PAGE;
            widthPoint = page.getWidth();
            heightPoint = page.getHeight();
            setPageColor(page.getColor());

            addPaginationCaption(decorationType);

            // Add contents only if the page has a layout or a background
            if (!page.isLayoutNullAndNoBackground()) {
                // Elements are added in layout order, so the children's z-order follows that
                // order.
                PageElement[] pageElements = page.getPageElementsSortedByPageLayoutOrder();
                if (pageElements.length > 0) {
                    for (PageElement element : pageElements) {
                        addPageElement(element, decorationType);
                    }
                }
            }

            if (page.isLayoutNullAndNoBackground()) {
                // empty page: show the invitation image
                addInvitationPrompt();
            }

            setPageBackgroundImage(page);

            // Checked on every call, but once nulled the toolbars are never recreated for this
            // pane.
            if (getParent() instanceof TwoPageViewAllPages) {
                photoToolbar = null;
                backgroundPhotoToolbar = null;
            }

            if (photoToolbar != null) {
                photoToolbar.add(this, widthPoint);
            }

            if (backgroundPhotoToolbar != null) {
                backgroundPhotoToolbar.add(this, widthPoint);
            }

            Utilities.print("page #"+page.getPageNumber()+" layout id = "+page.getPageLayoutId());
        }
    }

    /**
     * Send an update page completed event if callback is set
     * @param listener the callback to notify, may be null
     */
    public static void callUpdatePageCompletedListener(UpdatePageCompletedListener listener) {
        if (listener != null)
            listener.updatePageCompleted();
    }

    /**
     * Returns true if the page morphed to another layout, false if it does not morph
     * @param page the new page
     * @param morphing whether to animate a layout change
     * @return true if a morph to another layout was started
     */
    public boolean updatePage(Page page, boolean morphing) {
        return updatePage(page, morphing, null);
    }

    /**
     * Three cases. A morph starts only when morphing is asked for, both pages are non-null and the
     * layout ids differ; the page field switches at once while the children catch up later.
     * Without a running morph, the page is applied immediately and the listener fires. During a
     * running morph, the target is only swapped. The stored listener is replaced on every call, so
     * a listener still waiting on an earlier morph is never called.
     */
    public boolean updatePage(Page page, boolean useMorphing, UpdatePageCompletedListener updatePageCompletedListener) {
        this.updatePageCompletedListener = updatePageCompletedListener;
        boolean pageLayoutChanged = false;

        if (useMorphing && this.page != null && page != null && !this.page.getPageLayoutId().equals(page.getPageLayoutId())) {
            // page layout changed, so run startMorph()
            startMorphThread(page);
            pageLayoutChanged = true;
            // Set after startMorphThread so that callers of getPage see the new page straight
            // away, while morphCompleted applies morphingToPage.
            this.page = page;
        } else if (!morphing) {
            setPage(page);
            callUpdatePageCompletedListener(this.updatePageCompletedListener);
            this.updatePageCompletedListener = null;
        } else {
            // a morph is running: it ends on this newer page
            this.page = page;
            // The running animation keeps its current geometry, but morphCompleted will rebuild
            // from this newer page.
            morphingToPage = page;
        }
        repaint();
        return pageLayoutChanged;
    }

    /**
     * Colours are compared by reference, so only the identical Color instance skips the update; an
     * equal but distinct instance is simply assigned again.
     */
    public void setPageColor(Color pageColor) {
        if (this.pageColor != pageColor) {
            this.pageColor = pageColor;
            setBackground(pageColor);
        }
    }

    public void setBookColor(Color bookColor) {
        this.bookColor = bookColor;
    }

    /**
     * Only records the flag; it is applied to caption UIs created later in addBasicCaption and
     * addPaginationCaption.
     */
    public void mouseOverPage(boolean mouseOverPage) {
        this.mouseOverPage = mouseOverPage;
    }

    public boolean isMouseOverPage() {
        return mouseOverPage;
    }

    public boolean isFreeStyleMode() {
        return freeStyleMode;
    }

    public void setFreeStyleMode(boolean freeStyleMode) {
        this.freeStyleMode = freeStyleMode;
    }

    /**
     * Applies to every PhotoUI child, the background included; the morph switches to
     * nearest-neighbour for speed and morphCompleted restores bicubic.
     */
    public void setPhotoRenderingHints(Object renderingHints) {
        Component[] components = getComponents();
        for (int i = components.length; --i >= 0;) {
            if (components[i] != null && components[i] instanceof PhotoUI) {
                ((PhotoUI)components[i]).setRenderingHints(renderingHints);
            }
        }
    }

    // make all page elements show their interactive decorations or not
    public void showEmptyCaption(boolean show) {
        // Turns interactive decorations on or off on every PageElementUI child; the event handler
        // calls it with true when a caption decorator drag starts and with false when it ends.
        int componentCount = getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            Component comp = getComponent(i);
            if (comp instanceof PageElementUI) {
                ((PageElementUI)comp).showInteractiveDecorations(show);
            }
        }
    }

    /**
     * Linear search returning the first child with both the page number and the element id, or
     * null when none matches.
     */
    public PageElementUI getPageElementUI(int pageNumber, int elementId) {
        int componentCount = getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            Component comp = getComponent(i);
            if (comp instanceof PageElementUI) {
                PageElementUI element = (PageElementUI)comp;
                int elPageNumber = element.getPageNumber();
                int elId = element.getElementId();
                if (elPageNumber == pageNumber && elId == elementId) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * BOOK_PAGE requests are ignored entirely. The type is assigned after setPage because setPage
     * resets it to BOOK_PAGE.
     */
    public void setCoverPage(EnumPageType pageType, Page page) {
        if (pageType != EnumPageType.BOOK_PAGE) {
            setPage(page);
            this.pageType = pageType;
            repaint();
        }
    }

    private void drawFrontCoverOpen(Graphics g, boolean diecut) {
        drawFrontCoverOpen(g, END_SHEETS_COLOR, getWidth(), getHeight(), diecut);
    }

    /**
     * Paints at the origin of the given graphics.
     */
    public static void drawFrontCoverOpen(Graphics g, Color endSheet, int dimwidth, int dimheight, boolean diecut) {
        drawFrontCoverOpen(g, endSheet, 0, 0, dimwidth, dimheight, diecut);
    }

    /**
     * Die-cut mode fills four end-sheet bands around a window 36.8 percent wide and 36.6 percent
     * high, centred in the area, then draws white bottom and right edges and black top and left
     * edges round the window. For a 1000 by 1000 area the window starts at (316, 317) and is 368
     * by 366. Without die-cut the whole area is filled.
     */
    public static void drawFrontCoverOpen(Graphics g, Color endSheet, int x, int y, int dimwidth, int dimheight, boolean diecut) {
        if (diecut) {
            g.setColor(endSheet);

            int topLeftX = (int)(dimwidth*0.632*0.5);
            int topLeftY = (int)(dimheight*0.634*0.5);
            int width = (int)(dimwidth*0.368);
            int height = (int)(dimheight*0.366);

            // top area
            g.fillRect(x, y, dimwidth, topLeftY);

            // bottom area
            g.fillRect(x, y+topLeftY+height, dimwidth, dimheight-height-topLeftY);

            // left area
            g.fillRect(x, y+topLeftY, topLeftX, height);

            // right area
            g.fillRect(x+topLeftX+width, y+topLeftY, dimwidth-width-topLeftX, height);

            // title highlight
            g.setColor(Color.white);
            g.drawLine(x+topLeftX, y+topLeftY+height, x+topLeftX+width, y+topLeftY+height);
            g.drawLine(x+topLeftX+width, y+topLeftY, x+topLeftX+width, y+topLeftY+height);

            g.setColor(Color.black);
            g.drawLine(x+topLeftX, y+topLeftY, x+topLeftX+width, y+topLeftY);
            g.drawLine(x+topLeftX, y+topLeftY, x+topLeftX, y+topLeftY+height);
        } else {
            g.setColor(endSheet);
            g.fillRect(x, y, dimwidth, dimheight);
        }
    }

    /**
     * Only the page types listed are filled here; other types get just the default background from
     * super. The spine line is drawn only for BOOK_PAGE.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (pageType == EnumPageType.BOOK_PAGE) {
            g.setColor(pageColor);
            g.fillRect(0, 0, getSize().width, getSize().height);
        } else if (pageType == EnumPageType.FRONT_COVER_OPEN_DIECUT) {
            drawFrontCoverOpen(g, true);
        } else if (pageType == EnumPageType.FRONT_COVER_OPEN_PLAIN || pageType == EnumPageType.FRONT_COVER_OPEN_DIECUT_LEATHER) {
            drawFrontCoverOpen(g, false);
        } else if (pageType == EnumPageType.BACK_COVER_OPEN) {
            Dimension dim = getSize();
            g.setColor(END_SHEETS_COLOR);
            g.fillRect(0, 0, dim.width, dim.height);
        }

        if (pageType == EnumPageType.BOOK_PAGE) {
            drawSpineGradient(g);
        }
        else if (pageType == (EnumPageType.FRONT_COVER_CLOSE)) {
            g.setColor(pageColor);
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
    }

    /**
     * Runs super.paint first, so the binding band and the barcode are drawn over all child
     * components.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (Settings.instance().isDisplayLostBindingPart()) { // paint the part lost to the binding
            drawPartLostBinding(g);
        }

        /*
         * Add a barcode on the jacket's back flap
         */
        if (page instanceof JacketPage && page != null) {
            JacketPage jackpage = (JacketPage)page;

            if (jackpage.getPart() == Jacket.Part.back_flap) {
                final int x = 5;
                final int height = getSize().height;
                // The bar height is a fixed fraction of the pane height, and the bars end one bar
                // height above the bottom; for example, a 612-pixel-high pane gives 20-pixel bars
                // starting at y = 572.
                final int barheight = (int)((0.032679738562091505 * height));
                final int y = height - barheight - barheight;
                
                // white background
                g.setColor(Color.white);
                // The white box adds a 5-pixel margin on each side of the bars and 3 pixels above
                // and below.
                g.fillRect(x, y - 3, BARCODE.length + 10, barheight + 6);

                // draw the lines
                g.setColor(Color.black);
                for (int i = 0; i < BARCODE.length; i++) {
                    if (BARCODE[i] == 0) {
                        continue;
                    }
                    g.drawLine(x + 5 + i, y, x + 5 + i, y + barheight);
                }
            }
        }
    }

    /**
     * Get the portion of the page that would be taken by the binding (if the book was bound to start with). Draws this
     * portion as semi-transparent in the page available for the user
     *
     * @param g Graphics object of this paint
     */
    private void drawPartLostBinding(Graphics g) {
        // Only drawn inside a TwoPageView. A left page gets the band at its right edge and any
        // other page at its left edge, which is the side next to the spine in a two-page spread.
        int bindingBandWidth = getBindingBandWidth(getWidth());
        int x = 0;

        Container parent = getParent();
        if (!(parent instanceof TwoPageView))
            return;
        TwoPageView view = (TwoPageView)parent;

        if (view.isCurrentLeftPage(this))
            x = getWidth() - bindingBandWidth;

        g.setColor(LOST_BINDING_BAND_COLOR);
        g.fillRect(x, 0, bindingBandWidth, getHeight());

        g.setColor(LOST_BINDING_BAND_COLOR.darker());
        g.drawRect(x, 0, bindingBandWidth, getHeight());
    }

    /**
     * Six pixels for every 280 pixels of page width, rounded: 560 gives 12 and 300 gives
     * round(6.43) = 6.
     */
    public static int getBindingBandWidth(int pageWidth) {
        return Math.round(6 * (float)pageWidth / 280.0F);
    }

    /**
     * Only text captions react. Pagination captions are ignored, nothing happens without a
     * toolbar, and a TOC caption carrying an ignore metadata entry opens no editor. Otherwise the
     * EDIT_CAPTION_OPTIONS command gets this pane, the caption UI and the editable flag.
     */
    @Override
    public void componentClicked(JComponent component) {
        if (component instanceof PaginationCaptionUI) {
            //do nothing, pagination caption not editable
        } else if (component instanceof TextUI) {
            // Inside the all-pages view (no toolbars) captions are for viewing only.
            if (photoToolbar == null) {
                return;
            }
            photoToolbar.hideTextToolbar();
            TextUI textUI = (TextUI)component;
            boolean showEditor = true;
            if (textUI.getCaption().isTOCProjectType()) {
                if (textUI.getCaption().getMetadata().get("ignore") != null) {
                    showEditor = false;
                }
            }
            if (showEditor) {
                SystemCommandFactory.execute(EnumSystemCommand.EDIT_CAPTION_OPTIONS, new Object[] { this, textUI, isEditableLayout() });
            }
        }
    }

    /**
     * Hides the page toolbar only when the grandparent is an EditBookView; any other hierarchy is
     * left alone.
     */
    public void hidePageToolBar() {
        if (getParent() != null) {
            if (getParent().getParent() != null) {
                if (getParent().getParent() instanceof EditBookView) {
                    ((EditBookView)getParent().getParent()).getPageToolbarMgr().hide();
                }
            }
        }
    }

    /**
     * Inner class, so it reads the outer pane's page and editableLayout.
     */
    private class PageAddPhotoTransferHandler extends TransferHandler {

        /**
         * Only the first data flavor is inspected. It returns true even when that flavor matches
         * none of the branches, and false only on an exception. STOP_DND runs in finally, so the
         * drag state is cleared on every path.
         */
        @Override
        public boolean importData(JComponent comp, Transferable t) {

            try {

                try {
                    DataFlavor[] dataFlavors = t.getTransferDataFlavors();
                    if (dataFlavors != null && dataFlavors.length > 0) {
                        if (dataFlavors[0].equals(DTPhotoTransferable.pinpImageFlavor)) {
                            DTPhoto dndOrigin = (DTPhoto)t.getTransferData(DTPhotoTransferable.pinpImageFlavor);
                            int droppedPhotoFromPageNo = dndOrigin.getPageNumber();
                            // The origin page number is passed on so the import can tell a photo
                            // moved within this page from one coming from another page.
                            PhotoUITransferHandler.importPhoto(dndOrigin, droppedPhotoFromPageNo, PagePane.this, page);
                        } else if (dataFlavors[0].equals(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor)) {
                            DecoratorTransferable transferData = (DecoratorTransferable)t.getTransferData(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor);
                            RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)comp, page, null, null);
                        } else if (dataFlavors[0].equals(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor)) {
                            DecoratorTransferable transferData = (DecoratorTransferable)t.getTransferData(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor);
                            RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)comp, page, null, null);
                        } else if (dataFlavors[0].equals(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor)) {
                            DecoratorTransferable transferData = (DecoratorTransferable)t.getTransferData(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor);
                            RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)comp, page, null, null);
                        }
                    }
                    return true;
                } catch (UnsupportedFlavorException ufe) {
                    Utilities.print("importData: unsupported data flavor - "+ufe.toString());
                    return false;
                } catch (Exception e) {
                    Utilities.printStack(e, "importData: exception");
                    return false;
                }

            } finally {
                SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
            }
        }

        /**
         * A PagePane target with no page, a non-editable layout or a TOC project rejects every
         * drop. Otherwise the drop is accepted as soon as any offered flavor is one of the four
         * known ones, and the target is repainted. The editable check reads the outer pane, not
         * comp.
         */
        @Override
        public boolean canImport(JComponent comp, DataFlavor[] flavors) {
            if (comp instanceof PagePane) {
                Page page = ((PagePane)comp).getPage();
                if (page == null) {
                    return false;
                }

                if (!isEditableLayout()) {
                    return false;
                }

                // TOC projects don't accept drops
                if (page != null) {
                    if (page.getBook().getProject().isTOCProjectType()) {
                        return false;
                    }
                }
            }
            for (int i = 0; i < flavors.length; i++) {
                if (DTPhotoTransferable.pinpImageFlavor.equals(flavors[i]) || PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor.equals(flavors[i]) || ClipartDecoratorTransferable.pinpClipartDecoratorFlavor.equals(flavors[i])
                        || CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor.equals(flavors[i])) {
                    comp.repaint();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Called by updatePage or morphCompleted once the new page is in place.
     */
    public interface UpdatePageCompletedListener {
        public void updatePageCompleted();
    }
}

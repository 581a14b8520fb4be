/*
 * Draws one caption of a book page as a Swing component and handles dragging and dropping on it,
 * both in a standalone text editor and on a page pane inside a larger page view. The constructor
 * places the component from the caption's coordinates times the scale, optionally mirrored across
 * a page width. It installs the transfer handler, a drop-target listener and mouse listeners, then
 * wraps the component in a JComponentRotator that owns rotation and the off-screen buffer. Each
 * paint first calls updateCache, which compares the caption's current state with cached copies; on
 * any change it rewraps the text, renders the caption through a one-page in-memory PDF into a
 * bitmap, and clears the DecorationsCache. Painting then stacks background, shadow, underlay,
 * overflow marker, text, overlay and highlights into the rotator's buffer, rebuilding missing
 * cached layers on demand. The inner TransferHandler dispatches drops by their first data flavor
 * to decorator import, caption swap or photo import.
 */
package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionLine;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.commands.AddPhotoToPageCmd;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.db.Settings;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.events.Event;
import com.ixvitec.bookdesigner.gui.ClickListener;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.DTTextUITransferable;
import com.ixvitec.bookdesigner.gui.DecorationsCache;
import com.ixvitec.bookdesigner.gui.JComponentRotator;
import com.ixvitec.bookdesigner.gui.MetadataEditor;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PhotoUITransferHandler;
import com.ixvitec.bookdesigner.gui.TextPageElementUI;
import com.ixvitec.bookdesigner.gui.TwoPageView;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPageView;
import com.ixvitec.bookdesigner.gui.tocbook.TOCPageView;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.CaptionDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.ClipartDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.PhotoDecoratorTransferable;
import com.ixvitec.bookdesigner.plugins.RemotePluginInfoTransferHandler;
import com.ixvitec.bookdesigner.plugins.RemotePluginsList;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.JPEGManipulation;
import com.ixvitec.bookdesigner.util.ModifierKeysWatcher;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.graphics.Shadows;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.util.Log;
import com.ixvitec.xmltopdf.XmlToPDF;
import com.ixvitec.xmltopdf.pdflib.Document;
import com.ixvitec.xmltopdf.pdflib.Page;
import com.ixvitec.xmltopdf.pdflib.PdfFactory;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

/**
 * This class is a UI view component that displays the text of a TextElement
 * in either a Dockable PageEditor window or the PagePane of a TwoPageView.
 */
public class TextUI extends JComponent implements MouseListener, TextPageElementUI
{
    private static final Logger logger = Log.getLogger();

    /**
     * When true, the shadow pass outlines the bounding box in red and the underlay is drawn at 60%
     * opacity, so layer placement can be checked by eye.
     */
    private boolean DEBUG_DISPLAY = false;

    /** Text shown on empty TextUI's */
    private static final String EMPTY_INVITE_INTERACTIVE = Resource.BUNDLE.getString("CAPTION_DROPIN_CAPTION");
    /**
     * Drawn, with the exception message when there is one, in place of the text whenever rendering
     * the caption through PDF throws.
     */
    private static final String TEXTUI_ERROR_MESSAGE = Resource.BUNDLE.getString("TEXTUI_ERROR_MESSAGE");
    /**
     * Used for the 2-pixel overflow border when no decorator supplies its own overflow image.
     */
    private static final Color RED_BORDER_COLOR = new Color(255, 0, 0);

    /** Set TEST_OUTPUT_PDF_FILE_NAME to write a PDF output test file. when not null. */
    private static final String TEST_OUTPUT_PDF_FILE_NAME = null;

    /**
     * Created near the end of the constructor; it supplies the rotated bounds, the inverse point
     * mapping for hit tests, and the off-screen graphics that paintComponent draws into.
     */
    private JComponentRotator rotator;
    private BasicCaption caption;
    /**
     * -1 means no mirroring; any other value is the width of the page being mirrored, used to flip
     * x positions.
     */
    private int mirrorWidth;
    /**
     * Optional image painted behind the text, stretched from backgroundImageBoxAlignedBounds to
     * the component size; null means no background.
     */
    private BufferedImage backgroundImage;
    private boolean shadowDisabled;
    private MouseEvent firstMouseEvent; // press event from which a drag may start
    private ClickListener clickListener;
    /**
     * Set by showInteractiveDecorations; turns on the invite text, overlay text, overflow marker
     * and mouse-over highlight.
     */
    private boolean showInteractiveDecorations;
    /**
     * While true, paintComponent skips updateCache and the background image and clips the PDF text
     * image, so a resize in progress reuses the last rendering.
     */
    private boolean morphingInProgress = false;
    /**
     * Holds the per-key decorator images ("underlay", "overlay", "textImage", "shadow",
     * "overflow") and margins; cleared when the scale or the caption state changes so each layer
     * is rebuilt at the next paint.
     */
    private DecorationsCache decorationsCache = new DecorationsCache();
    /**
     * Decorator identity and init data seen at the last rebuild; a change in either forces
     * updateCache to clear everything.
     */
    private String cachedDecoratorName;
    private String cachedDecoratorInitData;

    /**
     * isDragOver is raised by the drop-target listener while an acceptable drag hovers, and draws
     * a drop highlight; dndEnabled gates only starting a drag from this component, not accepting
     * drops.
     */
    private boolean isDragOver, dndEnabled = true;

    /**
     * The cached fields below snapshot the caption state used to build cachedTextPdfImage;
     * updateCache compares them with the caption to decide whether to rebuild.
     */
    private String cachedText;
    private Rectangle cachedBounds;
    /**
     * Rendered caption text with a 9-pixel margin on every side, so it is 18 pixels wider and
     * taller than the unrotated component; null when the caption is empty with no box or when the
     * decorator draws the text.
     */
    private BufferedImage cachedTextPdfImage;
    private String cachedFontName;
    private int cachedFontSize;
    private Color cachedColor;
    private int cachedAlignement;
    private EnumVertAlignment cachedVertAligment;
    private EnumPageShadow cachedShadow;
    private EnumPageShadow cachedShadowOverride;
    private BasicCaption.BoxAttr cachedBoxAttr;
    /**
     * Chooses which borders, highlights and empty-caption invites appear; the text-editor
     * factories use the passive variant.
     */
    private PagePane.DecorationTypes decorationType;
    /**
     * Extra lines drawn over the caption while interactive decorations are shown; also suppresses
     * the empty-caption invite.
     */
    private String overlayText;
    private Rectangle backgroundImageBoxAlignedBounds;
    /**
     * Screen pixels per caption unit; every position, size and decorator layer is multiplied by
     * it.
     */
    private double scale;

    public BasicCaption getCaption() { return caption; }

    public double getScale() { return scale; }

    /**
     * Only the cached decorator layers are dropped and a repaint requested; the component's
     * location and size are not recomputed here.
     */
    public void setScale(double scale)
    {
        this.scale = scale;
        if (decorationsCache != null) {decorationsCache.clear(); repaint();}
    }

    /**
     * Turns off drawing of the decorator shadow for this view.
     */
    public void disableShadow() {shadowDisabled = true;}

    /**
     * Builds a view for the text editor: no click listener, scale 1.0, no mirroring, passive
     * decorations and no decorator shadow.
     */
    public static TextUI createForTextEditor(BasicCaption caption, BufferedImage backgroundImage, Rectangle backgroundImageBoxAlignedBounds,  boolean useRotation)
    {
        TextUI result = new TextUI(null, caption, 1.0, -1,
            PagePane.DecorationTypes.BorderAndEmptyInvitesPassive, backgroundImage, backgroundImageBoxAlignedBounds, useRotation);
        result.disableShadow();
        return result;
    }

    /**
     * Same as the factory above but with a caller-chosen scale.
     */
    public static TextUI createForTextEditor(BasicCaption caption, double scale, BufferedImage backgroundImage, Rectangle backgroundImageBoxAlignedBounds, boolean useRotation)
    {
        TextUI result = new TextUI(null, caption, scale, -1,
            PagePane.DecorationTypes.BorderAndEmptyInvitesPassive, backgroundImage, backgroundImageBoxAlignedBounds, useRotation);
        result.disableShadow();
        return result;
    }

    /**
     * Used on page panes: no background image and rotation applied from the caption's bounding
     * box.
     */
    public TextUI(ClickListener clickListener, BasicCaption caption, double scale, int mirrorWidth, PagePane.DecorationTypes decorationType)
    {
    	this(clickListener, caption, scale, mirrorWidth, decorationType, null, null, true);
    }
    
    /**
     * Constructor for a TextUI view.
     * @param caption The caption that backs this text view.
     * @param mirrorWidth If not -1 this is the width of page we are mirroring. Use this value to calculate the left side
     *      where this view should appear eg: coordinate on other side = mirrorWidth - elementOnThisSide - widthOfThisElement
     */
    private TextUI(ClickListener clickListener, BasicCaption caption, double scale, int mirrorWidth,
			PagePane.DecorationTypes decorationType, BufferedImage backgroundImage,
			Rectangle backgroundImageBoxAlignedBounds,  boolean useRotation)
    {
        this.clickListener = clickListener;
        this.caption = caption;
        this.mirrorWidth = mirrorWidth;
        this.decorationType = decorationType;
        this.backgroundImage = backgroundImage;
        this.backgroundImageBoxAlignedBounds = backgroundImageBoxAlignedBounds;
        this.scale = scale;
        setCursor(Application.HAND_CURSOR);

        // In mirror mode flip x: subtract this caption's left edge and width
        // from the mirrored page width to get the mirrored position.

        double xpoint = caption.getX();
        // Example: mirrorWidth 600, caption x 100 and width 200 give a mirrored x of 600 - 100 -
        // 200 = 300.
        if (mirrorWidth != -1)
        {
            xpoint = mirrorWidth - xpoint - caption.getWidth();
        }
        // The casts truncate, so with scale 0.5 a caption x of 101 lands on pixel 50.
        int x = (int)(xpoint * scale);
        int y = (int)(caption.getY() * scale);
        int width = (int)(caption.getWidth() * scale);
        int height = (int)(caption.getHeight() * scale);

        // Installing a transfer handler also gives the component a drop target, which the next
        // step relies on.
        setTransferHandler(new TextUITransferHandler());

        try {
            // Adds hover feedback on top of the transfer handler; the catch below only logs, and
            // construction then continues without this listener.
            getDropTarget().addDropTargetListener(new DropTargetAdapter()
            {
                @Override
    			public void drop(final DropTargetDropEvent dtde)
                {
                    // A finished drop clears the hover highlight; the import itself happens in
                    // TextUITransferHandler.importData.
                    isDragOver = false;
                    rotator.repaint();
                }

                @Override
    			public void dragEnter(DropTargetDragEvent dtde)
                {
                    // A dragged caption always highlights; a caption decorator highlights only
                    // when it is the same kind as this caption's decorator; a photo only resizes
                    // the drag cursor.
                    if (dtde.isDataFlavorSupported(DTTextUITransferable.pinpTextFlavor))
                    {
                        isDragOver = true;
                        rotator.repaint();
                    }
                    else if (dtde.isDataFlavorSupported(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor))
                    {
                        try {
                            DecoratorTransferable transferData = (DecoratorTransferable)
                            dtde.getTransferable().getTransferData(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor);
                            if (canReplaceDecorator(transferData))
                            {
                                isDragOver = true;
                                rotator.repaint();
                            }
                        }
                        catch (Exception e){logger.error("", e);}
                    }
                    else if (dtde.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor))
                    {
                        try {
                            // Photos dragged within their own page get no cursor resizing.
                            DTPhoto dndOrigin = (DTPhoto)(dtde.getTransferable().getTransferData(DTPhotoTransferable.pinpImageFlavor));
                            // don't do the rest if this is dragging over the same source page
                            if (dndOrigin.getPageNumber() != getPageNumber())
                            {
                                Dimension imageDim;
                                // Library photos report their real JPEG size; a photo dragged from
                                // a page has no file, so a fixed 75 by 50 size is assumed.
                                if (dndOrigin.getFile() != null)
                                {
                                    // source is regular photo library image
                                    imageDim = JPEGManipulation.getImageDim(dndOrigin.getFile().getAbsolutePath());
                                }
                                else
                                {
                                    // source is an image on a page; use a default size
                                    imageDim = new Dimension(75, 50);
                                }

                                // As the image is dragged across the screen,
                                // morph the cursor so that it matches the size of the added photo
                                // _if_ the page layout is a user layout and not hidden

                                PageLayout pageLayout = caption.getPage().getPageLayout();
                                // These returns only skip resizing the cursor; the drag itself
                                // continues.
                                if (pageLayout == null || !pageLayout.isUserLayout()) { return; }
                                if (pageLayout.isHidden()) { return; }
                                // The cursor image takes the size the photo would get when added,
                                // so the user sees its footprint before dropping.
                                Dimension addedPhotoDimension = AddPhotoToPageCmd.getAddedPhotoDimension(imageDim);
                                CommandFactory.getMainWindowHack().getCursorImageHandler().setFinalBounds(new Rectangle(0, 0, addedPhotoDimension.width, addedPhotoDimension.height));
                            }
                        }
                        catch (Exception e)
                        {
                        	Utilities.printStack(e);
                        }
                    }
                }
                @Override
				public void dragExit(DropTargetEvent dte)
                {
                    // Leaving clears the highlight and puts the drag cursor back to its normal
                    // size.
                    isDragOver = false;
                    rotator.repaint();
                    CommandFactory.getMainWindowHack().getCursorImageHandler().resetFinalBounds();
                }
            });
        }
        catch (TooManyListenersException e)
        {
        	Utilities.print(e.toString());
        }

        // This component's own press and release handlers record and clear the event a drag starts
        // from.
        addMouseListener(this);
        addMouseMotionListener(new MouseMotionAdapter() { // Start Drag & Drop operation if needed...
            @Override
			public void mouseDragged(MouseEvent e)
            {
                // drag and drop may be disabled
                if (!dndEnabled) return;

                // Non-null only between a press and either its release or the start of a drag.
                if (firstMouseEvent != null)
                {
                    e.consume();

                    int dx = Math.abs(e.getX() - firstMouseEvent.getX());
                    int dy = Math.abs(e.getY() - firstMouseEvent.getY());
                    // The pointer must move more than 2 pixels on some axis: a 3-pixel move starts
                    // the drag, a 2-pixel move does not, so plain clicks stay clicks.
                    if (dx > 2 || dy > 2)
                    {
                        JComponent c = (JComponent) e.getSource();
                        TransferHandler handler = c.getTransferHandler();
                        // The press event, not the current one, is the drag origin; clearing it
                        // afterwards lets one press start at most one drag.
                        handler.exportAsDrag(c, firstMouseEvent, TransferHandler.COPY);
                        firstMouseEvent = null;
                        // Published synchronously so listeners have handled the drag start before
                        // this handler returns.
                        EventBusService.instance().publishSynchronously(Event.Notifications.beginDragCaptionDecorator);
                    }
                }
            }

            /* Forward mouse moves to the enclosing page view. */
			public void mouseMoved(MouseEvent e)
            {
                // Only the three page view types are notified, and only when this component sits
                // directly in a PagePane; elsewhere moves are ignored.
                Container parent = getParent();
                if (parent instanceof PagePane && parent.getParent() instanceof TwoPageView)
                {
                    TwoPageView tpv = (TwoPageView) parent.getParent();
                    tpv.mouseMovedOverPhoto(e);
                }
                else if (parent instanceof PagePane && parent.getParent() instanceof TOCPageView)
                {
                    TOCPageView tocpv = (TOCPageView) parent.getParent();
                    tocpv.mouseMovedOverPhoto(e);
                }
                else if (parent instanceof PagePane && parent.getParent() instanceof CalendarPageView)
                {
                    CalendarPageView cpv = (CalendarPageView) parent.getParent();
                    cpv.mouseMovedOverPhoto(e);
                }
            }
        });

        // Non-opaque so the page behind shows through transparent parts of the caption.
        setOpaque(false);
        setLocation(x, y);
        // setSize routes through the overridden setBounds while rotator is still null, which is
        // why that method checks for null.
        setSize(width, height);
        setVisible(true);

        rotator = new JComponentRotator(this);
        CaptionDecorator decorator = caption.getDecorator();
        BoundingBox captionBoundingBox;
        // A decorator can narrow the bounding box used for rotation and adds margins in which its
        // layers draw beyond the component; the margins are cached under the "textImage" key,
        // which painting reads later.
        if (decorator != null)
        {
            captionBoundingBox = decorator.constrainBoundingBox(caption.getBoundingBox());
            Insets decoratorMargins = getCachedLayersMarginsInPixels(caption.getPlaceHolderBoundingBox(), decorator, scale, "textImage");
            rotator.setDecorationPluginMarginsInPixels(decoratorMargins);
        }
        else
        {
            captionBoundingBox = caption.getBoundingBox();
        }
        // The scaled box is mirrored across mirrorWidth before its angle and centre are taken, so
        // mirrored pages rotate about the mirrored centre.
        BoundingBox bb = BoundingBox.flip(new BoundingBox(captionBoundingBox, scale), mirrorWidth);
        // Without rotation the rotator's angle and rotation centre are left unset here.
        if (useRotation)
        {
            rotator.setAngle(bb.getAngle());
            rotator.setGlobalRotationCenter(bb.globalCenter());
        }
        rotator.repaint();
    }

    public void enableDnD(boolean flag)
    {
        dndEnabled = flag;
    }

    /**
     * The plain component bounds before rotation; painting, caching and PDF sizing all work in
     * this frame.
     */
    public Rectangle getBoundsUnRotated()
    {
        return super.getBounds();
    }

    /* These override & redirect to the rotator, which reports the rotated bounds. */
	public Rectangle getBounds(Rectangle rv) {return rotator.getBounds(rv);}
	public Rectangle getBounds() {return rotator.getBounds();}
    /**
     * Rotated bounds as reported by the rotator, but without the extra margins a decorator plugin
     * adds.
     */
    public Rectangle getBoundsWithoutDecorationPluginMargins() {return rotator.getBoundsWithoutDecorationPluginMargins();}

    /**
     * The rotation centre is recomputed from the caption's bounding box, not from the new
     * arguments, so callers should update the caption before moving the view.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        if (rotator != null)
        {
            BoundingBox bb = BoundingBox.flip(new BoundingBox(caption.getBoundingBox(), scale), mirrorWidth);
            rotator.setGlobalRotationCenter(bb.globalCenter());
        }
    }

    @Override
	public boolean contains(int x, int y)
    {
        // Maps the point back through the rotation, so the test below runs in the unrotated local
        // frame.
        Point localPoint = rotator.inverseRotatePoint(x, y);
        // first check the super's which should check the std assumption
        // that the mouse appears within the unrotated bounds of this view.
        boolean componentContains = super.contains(localPoint.x, localPoint.y);
        Decorator decorator = caption.getDecorator();
        // Outside the component rectangle, a point can still hit a decorator's underlay or overlay
        // drawn in the margins; the text image is not part of this test.
        if (!componentContains && decorator != null)
        {
            BufferedImage underlay = decorationsCache.getImage("underlay");
            BufferedImage overlay = decorationsCache.getImage("overlay");
            Insets layersMarginsInPixels = decorator.getLayersMarginsInPixels(caption.getBoundingBox(), scale);
            return decorator.rotatedDecoratorContains(getWidth(), getHeight(), localPoint, layersMarginsInPixels, underlay, null, overlay);
        }
        else
        {
            return componentContains;
        }
    }

    public JComponentRotator getRotator() { return rotator; }
    public double getAngle() { return rotator.getAngle(); }
    protected void setAngle(double angle) { if (rotator != null) rotator.setAngle(angle); }

    /**
     * Moves and rotates the view about a centre. Example: cx 200, cy 100, width 80, height 40 give
     * bounds (160, 80, 80, 40).
     */
    public void morph(int cx, int cy, int width, int height, double angle)
    {
        setAngle(angle);
        double dx = (double)width / 2.0;
        double dy = (double)height / 2.0;
        setBounds((int)(cx - dx), (int)(cy - dy), width, height);
    }

	public boolean isMorphingInProgress() { return morphingInProgress; }
    public void setMorphingInProgress(boolean morphingInProgress) { this.morphingInProgress = morphingInProgress; }

    /**
     * Only a click reaches the listener; press and release are used for drag detection.
     */
    public void mouseClicked(MouseEvent e) { if (clickListener != null) clickListener.componentClicked(this); }
    public void mousePressed(MouseEvent e) { firstMouseEvent = e; }
    public void mouseReleased(MouseEvent e) { firstMouseEvent = null; }
    public void mouseEntered(MouseEvent e) {}     // no action
    public void mouseExited(MouseEvent e) {}    // no action

    public int getPageNumber() { return caption.getPageNumber(); }
    public int getElementId() { return caption.getElementId(); }

    public void showInteractiveDecorations(boolean show)
    {
        showInteractiveDecorations = show; // should be set prior to calling repaint so it takes effect immediately.
        rotator.repaint();
    }

    @Override
	protected void paintComponent(Graphics g)
    {
        // Everything is drawn into the rotator's off-screen graphics, and the rotator copies that
        // buffer to g with rotation applied at the end.
        Graphics2D offScreen = rotator.offScreenGraphics();
        // The quality setting switches both interpolation and rendering between smooth and fast
        // modes.
        offScreen.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            Settings.instance().isHighQualityRendering() ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        offScreen.setRenderingHint(
            RenderingHints.KEY_RENDERING,
            Settings.instance().isHighQualityRendering() ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
        Rectangle bounds = getBoundsUnRotated();

        if (!isMorphingInProgress())    // skip cache refresh and background while morphing
        {
            // Must run before any layer is drawn, since it may clear the decoration cache and
            // rebuild the text image.
            updateCache();

            if (backgroundImage != null)
            {
                // The background is centred, stretched by the component-to-box ratio, rotated by
                // the negative caption angle and drawn about its own centre. Example: component
                // 200 by 100 and box 400 by 200 give rx = ry = 0.5.
                AffineTransform tr = new AffineTransform();

                // transform coordinate system to middle of component
                AffineTransform oldTr = offScreen.getTransform();
                tr.concatenate(oldTr);
                tr.translate(getWidth() / 2.0, getHeight() / 2.0);

                // scale and rotate
                double rx = getWidth()/backgroundImageBoxAlignedBounds.getWidth();
                double ry = getHeight()/backgroundImageBoxAlignedBounds.getHeight();
                tr.scale(rx, ry);
                tr.rotate(-caption.getAngle());
                tr.translate(-backgroundImage.getWidth()/2.0, -backgroundImage.getHeight()/2.0);
                offScreen.setTransform(tr);

                offScreen.drawImage(backgroundImage, 0, 0, null);
                // Restoring the transform keeps the background's scaling and rotation out of the
                // later layers.
                offScreen.setTransform(oldTr);
            }
        }

        // Decorator layers are built from the placeholder's box, not the caption's own box.
        BoundingBox placeHolderBoundingBox = caption.getPlaceHolderBoundingBox();

        // while the placeholder is moving use its bounding box from the start of the move
        if (caption.getPlaceHolder().isMoving())
            placeHolderBoundingBox = caption.getPlaceHolder().getInitialBoundingBoxAtStartOfMove();

        CaptionDecorator decorator = caption.getDecorator();
        Insets decoratorMargins = null;
        BufferedImage decoratorTextImage = null;

        // A caption in a table-of-contents project that has default text in its metadata but no
        // text of its own is drawn only when decorations are shown or in the passive border mode.
        boolean displayText = true;
        if (caption.isTOCProjectType() && caption.getMetadata().get("default_text") != null && caption.getText(true) == null)
            displayText = showInteractiveDecorations || decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesPassive;

        if (displayText)
        {
            if (decorator != null)
            {
                // Layers are drawn at minus these margins, so they extend above and left of the
                // component origin.
                decoratorMargins = getCachedLayersMarginsInPixels(placeHolderBoundingBox, decorator, scale, "textImage");
                // cache the decorator text image
                if (decorator.providesTextImage())
                {
                    decoratorTextImage = decorationsCache.getImage("textImage");
                    if (decoratorTextImage == null)
                    {
                        // get the decorator text image
                        boolean shouldDrawAbcSilhouetteForEmptyText = showInteractiveDecorations || decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesPassive;
                        decoratorTextImage = decorator.getTextImage(caption, placeHolderBoundingBox, scale, shouldDrawAbcSilhouetteForEmptyText);
                        decorationsCache.putImage("textImage", decoratorTextImage);
                    }
                }
            }

            // fetch and cache the decorator underlay and overlay images
            if (decorator != null)
            {
                // Underlay and overlay are built once per cache lifetime; updateCache or setScale
                // clearing the cache forces a rebuild.
                BufferedImage underlay = decorationsCache.getImage("underlay");
                if (underlay == null)
                {
                    underlay = decorator.getUnderlay(placeHolderBoundingBox, scale, false);
                    decorationsCache.putImage("underlay", underlay);
                }

                BufferedImage overlay = decorationsCache.getImage("overlay");
                if (overlay == null)
                {
                    overlay = decorator.getOverlay(placeHolderBoundingBox, scale, false);
                    decorationsCache.putImage("overlay", overlay);
                }
            }

            // The shadow needs a decorator, a page and the page shadow BLACK_BOTTOM_RIGHT_BLUR,
            // and is skipped for views where disableShadow was called.
            boolean shadowOn =
                !shadowDisabled &&
                caption.getDecorator() != null &&
                caption.getPage() != null &&
                caption.getPage().getShadow() != null &&
                caption.getPage().getShadow() == EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR;

            // draw a shadow (and cache it for use again later)
            if (shadowOn)
            {
                // Draw the decorator layers into their own alpha layer image at scale 1.0,
                // offset by the layer margins, then create a shadow from it and cache it.
                double scaleForShadowsOnScreen = 1.0;
                CaptionDecorator captionDecorator = caption.getDecorator();
                BoundingBox boundingBox = caption.getBoundingBox();
                // Margins at scale 1.0 are cached under the separate "shadow" key so they do not
                // collide with the screen-scale margins under "textImage".
                Insets layersMarginsInPixels = getCachedLayersMarginsInPixels(placeHolderBoundingBox, decorator, scaleForShadowsOnScreen, "shadow");
                BufferedImage shadow = decorationsCache.getImage("shadow");
                if (shadow == null)
                {
                    BufferedImage underlay = decorationsCache.getImage("underlay");
                    BufferedImage textImage = decorationsCache.getImage("textImage");
                    BufferedImage overlay = decorationsCache.getImage("overlay");

                    // The cached layers are composited into one alpha image: the translate by the
                    // shadow margins and the draw offset by the text margins together place them
                    // inside the layer image.
                    BufferedImage temp = captionDecorator.createLayerImage(boundingBox, scaleForShadowsOnScreen);
                    Graphics2D tempGraphics = captionDecorator.createOffscreenGraphics(temp, false);
                    tempGraphics.translate(layersMarginsInPixels.left, layersMarginsInPixels.top);
                    Shape oldClip = offScreen.getClip();
                    tempGraphics.setClip(null);
                    if (underlay != null) tempGraphics.drawImage(underlay, -decoratorMargins.left, -decoratorMargins.top, null);
                    if (textImage != null) tempGraphics.drawImage(textImage, -decoratorMargins.left, -decoratorMargins.top, null);
                    if (overlay != null) tempGraphics.drawImage(overlay, -decoratorMargins.left, -decoratorMargins.top, null);
                    tempGraphics.setClip(oldClip);
                    tempGraphics.dispose();

                    // The shadow is built from that combined alpha image and cached, so later
                    // paints reuse it until the cache is cleared.
                    shadow = Shadows.createPhotoShadowImageFromAlphaImage(temp, temp.getWidth(), temp.getHeight(), scaleForShadowsOnScreen);
                    decorationsCache.putImage("shadow", shadow);
                }

                if (!caption.getPlaceHolder().isMoving())
                {
                    // draw the cached shadow image; while moving the text view can move beyond
                    // its place holder so only draw the shadow at its designated place.
                    Point offset = Shadows.getImageShadowDrawingOffsetOnScreen(boundingBox.getAngle(), scaleForShadowsOnScreen);
                    // The shadow is drawn 2 × radius larger than the layers on each axis. Example:
                    // layers of 100 by 50 give a 116 by 66 shadow.
                    double radius = 8.0 * scaleForShadowsOnScreen;

                    BoundingBox layersDimensionInPixels = decorator.getLayersDimensionInPixels(placeHolderBoundingBox, scaleForShadowsOnScreen);

                    offScreen.setComposite(AlphaComposite.SrcOver);
                    offScreen.drawImage(
                        shadow,
                        offset.x - layersMarginsInPixels.left,
                        offset.y - layersMarginsInPixels.top,
                        (int)Math.round(layersDimensionInPixels.getWidth() + 2.0*radius),
                        (int)Math.round(layersDimensionInPixels.getHeight() + 2.0*radius),
                    null);

                    if (DEBUG_DISPLAY)
                    {
                        offScreen.setColor(Color.RED);
                        offScreen.drawRect(0, 0, (int)(boundingBox.getWidth() * scaleForShadowsOnScreen), (int)(boundingBox.getHeight() * scaleForShadowsOnScreen));
                    }
                }
            }

            // Computed before any text is drawn so the overflow marker can sit between the
            // underlay and the text.
            boolean overflow = caption.checkOverflow();

            // draw any decorator underlay image below the text image
            if (decorator !=  null)
            {
                BufferedImage underlay = decorationsCache.getImage("underlay");
                // The clip is removed so the underlay can paint into the decorator margins outside
                // the component rectangle.
                if (underlay != null)
                {
                    Shape oldClip = offScreen.getClip();
                    offScreen.setClip(null);
                    if (DEBUG_DISPLAY)  offScreen.setComposite(AlphaComposite.SrcOver.derive(0.6f));
                    offScreen.drawImage(underlay, -decoratorMargins.left, -decoratorMargins.top, null);
                    offScreen.setClip(oldClip);
                }
            }

            // display overflow image on top of underlay
            if (overflow && (showInteractiveDecorations || decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesInteractive || decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesPassive))
            {
                // A decorator that draws its own text may supply an overflow image; otherwise a
                // red 2-pixel rectangle outlines the component.
                if (decorator != null && decoratorTextImage != null)
                {
                    BufferedImage overflowImage = decorationsCache.getImage("overflow");
                    if (overflowImage == null)
                    {
                        overflowImage = decorator.getOverflowImage(placeHolderBoundingBox, scale, false);
                        decorationsCache.putImage("overflow", overflowImage);
                    }
                    offScreen.drawImage(overflowImage, -decoratorMargins.left, -decoratorMargins.top, null);
                }
                else
                {
                    offScreen.setColor(RED_BORDER_COLOR);
                    offScreen.setStroke(new BasicStroke(2));
                    offScreen.drawRect(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
                    // Puts the stroke back to width 1 for the drawing that follows.
                    offScreen.setStroke(new BasicStroke(1));
                }
            }

            // draw decorator text image
            if (decorator != null && decoratorTextImage != null)
            {
                // As with the underlay, the clip is lifted so the decorator's text may extend into
                // its margins.
                Shape oldClip = offScreen.getClip();
                offScreen.setClip(null);
                offScreen.drawImage(decoratorTextImage, -decoratorMargins.left, -decoratorMargins.top, null);

                // show the decoration bounds if the shift key is down
                if (ModifierKeysWatcher.isShiftDown() && decorator != null)
                {
                    decorator.getLayersDimensionInPixels(placeHolderBoundingBox, scale);
                    offScreen.setColor(Color.BLUE);
                    offScreen.drawRect(0, 0, getWidth(), getHeight());
                }
                offScreen.setClip(oldClip);
            }

            else // draw the text from the cached pdf rendering of the caption
            {
                // Null here means an empty caption with no box, or a failed render that still
                // returned an error image.
                if (cachedTextPdfImage != null)
                {
                    AffineTransform oldTr = offScreen.getTransform();
                    AffineTransform tr = new AffineTransform(oldTr);
                    tr.translate(-9, -9);  // the pdf image has a 9 pixel margin on each side
                    offScreen.setTransform(tr);
                    // While resizing, the clip keeps the old rendering from spilling outside the
                    // component.
                    if (isMorphingInProgress()) { offScreen.setClip(9, 9, getWidth(), getHeight()); }
                    offScreen.drawImage(cachedTextPdfImage, 0, 0, null);
                    offScreen.setTransform(oldTr);

                    // show the decoration bounds if the shift key is down
                    if (ModifierKeysWatcher.isShiftDown() && decorator != null)
                    {
                        decorator.getLayersDimensionInPixels(placeHolderBoundingBox, scale);
                        offScreen.setColor(Color.BLUE);
                        offScreen.drawRect(0, 0, getWidth(), getHeight());
                    }
                }

                // if there is no text image and decorations are shown,
                // draw a passive "Abc" silhouette scaled to fit the box

                if (cachedTextPdfImage == null && (showInteractiveDecorations || decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesPassive))
                {
                    Font font = FontBook.getFont(FontBook.LIBERATION_SERIF, 12);
                    offScreen.setFont(font);
                    String str = "Abc";
                    offScreen.setColor(Application.DEFAULT_SILHOUETTE_COLOR);
                    Shape oldClip = offScreen.getClip();
                    offScreen.setClip(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
                    // This local scale is the silhouette's zoom factor, not the component's scale
                    // field.
                    float scale = (float) (Math.min(bounds.getWidth(), bounds.getHeight()) / 12);

                    AffineTransform oldTransform = offScreen.getTransform();
                    offScreen.scale(scale, scale);
                    LineMetrics lineMetrics = font.getLineMetrics(str, offScreen.getFontRenderContext());
                    Rectangle2D stringBounds = font.getStringBounds(str, offScreen.getFontRenderContext());
                    // The x centres the string width; the y centres its height and then moves down
                    // to the baseline using ascent plus half the descent.
                    offScreen.drawString(str, (float)((getWidth() / scale - stringBounds.getWidth()) / 2.0), (float)((getHeight() / scale - stringBounds.getHeight()) / 2.0  + lineMetrics.getAscent() + lineMetrics.getDescent() / 2.0f));
                    offScreen.setTransform(oldTransform);
                    offScreen.setClip(oldClip);
                }
            }

            // An empty caption gets its overlay text with no background colour, a filled one gets
            // the tooltip background so the text stays readable.
            if (showInteractiveDecorations && overlayText != null)
            {
                offScreen.setColor(Application.DEFAULT_TEXT_TOOLTIP_FOREGROUND);
                Font font = FontBook.getFont(FontBook.LIBERATION_SANS, 12);
                offScreen.setFont(font);

                Color backgroundColor = caption.isEmpty() ? null : Application.DEFAULT_TEXT_TOOLTIP_BACKGROUND;
                Drawing.drawStrings(offScreen, overlayText.split("\n"), backgroundColor, (int)bounds.getWidth(), (int)bounds.getHeight());
            }

            // draw any decorator overlay image over all other layers
            if (decorator != null)
            {
                // The overlay is drawn last among the decorator layers so frames or masks cover
                // the text.
                BufferedImage overlay = decorationsCache.getImage("overlay");
                if (overlay != null)
                {
                    Shape oldClip = offScreen.getClip();
                    offScreen.setClip(null);
                    offScreen.drawImage(overlay, -decoratorMargins.left, -decoratorMargins.top, null);
                    offScreen.setClip(oldClip);
                }
            }
        }

        /* In interactive highlight mode, or in passive border mode when there is no
         text image, draw a highlight so that it appears you can click this textUI.
         */

        if (showInteractiveDecorations && decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesInteractive  ||
            (cachedTextPdfImage == null && decoratorTextImage == null && decorationType == PagePane.DecorationTypes.BorderAndEmptyInvitesPassive))
            drawHighlight(offScreen, bounds, HighlightTypes.mouseOver);

        // In design mode, metadata highlights appear while the mouse is over the page or in
        // free-style mode, and are hidden while Ctrl is held.
        if (Application.DESIGN_MODE)
        {
            Container parent = getParent();
            if (parent instanceof PagePane)
            {
                PagePane p = (PagePane)parent;
                if (!ModifierKeysWatcher.isCtrlDown())
                    if (p.isMouseOverPage() || p.isFreeStyleMode())
                        MetadataEditor.drawDesignModeHighlights(caption.getMetadata(), caption.getPage().getMetadata(), caption.getPage().getPageLayout(), caption.getElementId(), offScreen, bounds, false);
            }
        }

        // A drop target shows the decorator's own highlight image when it has one, else a filled
        // drop box.
        if (isDragOver)
        {
            BufferedImage highlightImage = decorator != null ? decorator.getHighlightImage(placeHolderBoundingBox, scale, false) : null;
            if (highlightImage != null)
            {
                offScreen.drawImage(highlightImage, -decoratorMargins.left, -decoratorMargins.top, null);
            }
            else
            {
                drawHighlight(offScreen, bounds, HighlightTypes.dragDrop);
            }
        }

        // The built-in invite text appears only outside design mode, with interactive decorations
        // on, for an empty caption with no overlay text.
        if (!Application.DESIGN_MODE && showInteractiveDecorations && caption.isEmpty() && overlayText == null)
        {
            offScreen.setColor(Application.DEFAULT_TEXT_ELEMENT_DECORATION_FOREGROUND);
            Font font = FontBook.getFont(FontBook.LIBERATION_SANS, 12);
            offScreen.setFont(font);
            Drawing.drawStrings(offScreen, (EMPTY_INVITE_INTERACTIVE).split("\n"), null, (int)bounds.getWidth(), (int)bounds.getHeight());
        }

        // Copies the finished buffer to the screen through the rotator's rotation.
        rotator.paintOffScreenGraphics(g);
    }

    /*  Returns the decorator's layer margins in pixels, cached under the given key. */
    private Insets getCachedLayersMarginsInPixels(BoundingBox placeHolderBoundingBox, CaptionDecorator decorator, double scale, String cacheKeyName)
    {
        // Margins are cached by key name only, so each key must always be asked for at the same
        // scale; clearing the cache drops them along with the images.
        Insets decoratorMargins = decorationsCache.getLayersMarginsInPixels(cacheKeyName);
        if (decoratorMargins == null)
        {
            decoratorMargins = decorator.getLayersMarginsInPixels(placeHolderBoundingBox, scale);
            decorationsCache.putMarginsInPixels(cacheKeyName, decoratorMargins);
        }
        return decoratorMargins;
    }
    /**
     * Chooses between the hover highlight and the drop-target highlight.
     */
    protected enum HighlightTypes {mouseOver, dragDrop}
    /**
     * With a decorator, the highlight is drawn into a temporary image enlarged by the decorator
     * margins, masked by the underlay and overlay when an overflow image exists, then drawn
     * shifted back by the margins; without one, it is drawn straight onto the buffer.
     */
    protected void drawHighlight(Graphics2D offScreen, Rectangle bounds, HighlightTypes highlightType)
    {
        BoundingBox placeHolderBoundingBox = caption.getPlaceHolderBoundingBox();
        CaptionDecorator decorator = caption.getDecorator();
        if (decorator != null)
        {
            BufferedImage overflowImage = decorationsCache.getImage("overflow");
            if (overflowImage == null && decorator != null)
            {
                overflowImage = decorator.getOverflowImage(placeHolderBoundingBox, scale, false);
                decorationsCache.putImage("overflow", overflowImage);
            }

            // build a mask from the underlay and overlay layers, if any
            BufferedImage maskImage = null;
            if (overflowImage != null)
            {
                BufferedImage underlay = decorationsCache.getImage("underlay");
                BufferedImage overlay = decorationsCache.getImage("overlay");
                if (underlay != null | overlay != null)
                {
                    // The mask starts fully black and then receives the underlay and overlay, so
                    // it ends up as their combined shape on a black ground.
                    maskImage = decorator.createLayerImage(placeHolderBoundingBox, scale);
                    Graphics2D maskGraphics = Drawing.createMediumQualityGraphics(maskImage);
                    maskGraphics.setColor(Color.BLACK);
                    maskGraphics.fillRect(0, 0, maskImage.getWidth(), maskImage.getHeight());
                    if (underlay != null) maskGraphics.drawImage(underlay, 0, 0, null);
                    if (overlay != null) maskGraphics.drawImage(overlay, 0, 0, null);
                    maskGraphics.dispose();
                }
            }

            Rectangle boundsUnRotated = getBoundsUnRotated();
            int w = (int)boundsUnRotated.getWidth();
            int h = (int)boundsUnRotated.getHeight();

            Insets margins = getCachedLayersMarginsInPixels(placeHolderBoundingBox, decorator, scale, "textImage");
            // The temporary image is the unrotated size plus the margins. Example: 100 by 50 with
            // 10-pixel margins all round gives 120 by 70.
            BufferedImage temp = GraphicsUtil.createCompatibleImage(w + margins.left + margins.right, h + margins.top + margins.bottom, 3);
            Graphics2D tempG = Drawing.createMediumQualityGraphics(temp);

            // The highlight routines use only the width and height of this rectangle and draw from
            // the image origin.
            Rectangle boundsWithMargins = new Rectangle(bounds.x - margins.left, bounds.y - margins.top,
                 bounds.width + margins.left + margins.right, bounds.height + margins.top + margins.bottom);
            switch (highlightType)
            {
                case dragDrop:  drawDragDropHighlightBox(tempG, boundsWithMargins); break;
                case mouseOver: drawMouseOverPageHighlight(tempG, boundsWithMargins); break;
            }

            tempG.dispose();

            // mask the highlight with the decorator layers
            if (maskImage != null)
            {
                // Applies the layer mask to the highlight, writing the result back into the same
                // image.
                Drawing.maskImage(temp, maskImage, temp);
            }

            // The shift by minus the margins lines the enlarged image up with the decorator
            // layers; the second translate undoes it for later drawing.
            offScreen.translate(-margins.left, -margins.top);
            offScreen.drawImage(temp, 0, 0, null);
            offScreen.translate(margins.left, margins.top);
        }
        else
        {
            switch (highlightType)
            {
                case dragDrop:  drawDragDropHighlightBox(offScreen, bounds); break;
                case mouseOver: drawMouseOverPageHighlight(offScreen, bounds); break;
            }
        }
    }

    /**
     * Fills the whole box with the drop colour and outlines it in black; only the size of bounds
     * is used, and drawing starts at the origin.
     */
    private void drawDragDropHighlightBox(Graphics2D offScreen, Rectangle bounds)
    {
        offScreen.setColor(Application.DEFAULT_PAGE_ELEMENT_DROP_HIGHLIGHT);
        offScreen.fillRect(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
        offScreen.setColor(Color.black);
        offScreen.drawRect(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
    }

    /**
     * A caption without box attributes gets a filled background; one with a box gets a 1-pixel
     * border, inset by 1 so its right and bottom edges stay inside the bounds.
     */
    protected void drawMouseOverPageHighlight(Graphics2D offScreen, Rectangle bounds)
    {
        BasicCaption.BoxAttr boxAttr = caption.getBoxAttr();
        if (boxAttr == null)
        {
            offScreen.setColor(Application.DEFAULT_TEXT_ELEMENT_DECORATION_BACKGROUND);
            offScreen.fillRect(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
        }
        else
        {
            offScreen.setColor(Application.DEFAULT_TEXT_ELEMENT_BORDER_COLOR);
            offScreen.drawRect(0, 0, (int)bounds.getWidth() - 1, (int)bounds.getHeight() - 1);
        }
    }

    /**
     * Control visibility of this component
     */
    @Override
	public void setVisible(boolean aFlag)
    {
        super.setVisible(aFlag);
    }

    /**
     * Decides whether the rendered text and decorator layers are stale, and if so rebuilds the
     * text image and empties the decoration cache.
     */
    private void updateCache()
    {
        Rectangle bounds = getBoundsUnRotated();
        boolean shouldClearCache = false;
        CaptionDecorator decorator = caption.getDecorator();

        if (decorator != null)
        {
            // A change to a non-null decorator name, or to its init data when none has been cached
            // yet, forces a rebuild.
            String decoratorUUID = decorator.getBuilderSerializationName();
            if (decoratorUUID != null && !decoratorUUID.equals(cachedDecoratorName))
                shouldClearCache = true;
            String initData = decorator.getInitData();
            if (cachedDecoratorInitData == null || !cachedDecoratorInitData.equals(initData))
                shouldClearCache = true;
        }

        // Any change in size, text, font, colour, alignment, shadow settings or box attributes
        // forces a rebuild. Colours and box attributes are compared with !=, so an equal but
        // separate object also counts as a change.
        if (!bounds.equals(cachedBounds)
            || (caption == null && cachedText != null)
            || (caption != null && caption.getText() != null && cachedText == null)
            || (caption.getText() != null && !caption.getText().equals(cachedText))
            || (cachedText != null && !cachedText.equals(caption.getText()))
            || !caption.getFontName().equals(cachedFontName)
            || caption.getFontSize() != cachedFontSize
            || caption.getColor() != cachedColor
            || caption.getAlignment() != cachedAlignement
            || caption.getVertAlignment() != cachedVertAligment
            || caption.getPageShadow() != cachedShadow
            || caption.getShadowOverride() != cachedShadowOverride
            || caption.getBoxAttr() != cachedBoxAttr)
        {
            shouldClearCache = true;
        }

        if (shouldClearCache)
        {
            // The snapshot is taken before rendering, so the next paint compares against the state
            // this rendering used.
            cachedBounds = new Rectangle(bounds);
            cachedText = caption.getText();
            cachedFontName = caption.getFontName();
            cachedFontSize = caption.getFontSize();
            cachedColor = caption.getColor();
            cachedAlignement = caption.getAlignment();
            cachedVertAligment = caption.getVertAlignment();
            cachedShadow = caption.getPageShadow();
            cachedShadowOverride = caption.getShadowOverride();
            cachedBoxAttr = caption.getBoxAttr();

            if (decorator!= null)
            {
                cachedDecoratorName = decorator.getBuilderSerializationName();
                cachedDecoratorInitData = decorator.getInitData();
            }
            // Lines are rewrapped for the current text and box before rendering or the overflow
            // check uses them.
            CaptionLine.wordWrap(caption, null);
            cachedTextPdfImage = null;

            // The decorator takes care of displaying the text when it
            // provides a text image; otherwise render the text via pdf.
            if (decorator == null || !decorator.providesTextImage())
                cachedTextPdfImage = getTextPdfImage();

            // Clearing the decoration cache makes the next paint rebuild every layer against the
            // new caption state.
            decorationsCache.clear();
        }
    }

    /**
     * Renders the caption onto a single in-memory PDF page, parses it back, and rasterises the
     * area around the caption at the component size plus 9 pixels per side, with an optional text
     * shadow under it. It returns null for a missing caption or an empty caption without a box,
     * and an error-message image when any step throws.
     */
    private BufferedImage getTextPdfImage()
    {
        String failureMessage = null;
        boolean hasExceptions = false;

        if (caption == null || (caption.isEmpty() && caption.getBoxAttr() == null))
            return null;
        else
        {
            BufferedImage result = null;
            try
            {
                // Example: page shadow BLACK_BOTTOM_RIGHT_BLUR with no override turns the text
                // shadow on; an override of BLACK_BOTTOM_RIGHT_BLUR turns it on whatever the page
                // shadow is; an override of NONE or the photos-only page shadow turns it off.
                boolean shadowOn = (caption.getPageShadow() != null && (caption.getPageShadow() != EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR_PHOTOS_ONLY && caption.getShadowOverride() != EnumPageShadow.NONE)) || caption.getShadowOverride() == EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR;

                // When a test file name is set, the same caption is also drawn into a PDF written
                // to that file before the in-memory rendering.
                if (TEST_OUTPUT_PDF_FILE_NAME != null)
                {
                    FileOutputStream outputStream = new FileOutputStream(TEST_OUTPUT_PDF_FILE_NAME);
                    Document pdfDoc = PdfFactory.createDocument(outputStream, getPdfPageWidth(), getPdfPageHeight(), getPdfPageWidth(), getPdfPageHeight());

                    Page pdfPageToBuild = PdfFactory.createPage(getPdfPageWidth(), getPdfPageHeight(), 0.0, false, false, true);
                    pdfPageToBuild.setOrigin(0.0, 0.0, getPdfPageWidth(), getPdfPageHeight(), 1234);
                    pdfPageToBuild.drawFakeMarkings();

                    try
                    {
                        XmlToPDF tool = new XmlToPDF();
                        tool.drawBasicCaption(pdfPageToBuild, caption, (mirrorWidth != -1), 1.0, EnumPageShadow.NONE, false, 0.0, 0);
                    }
                    catch (Exception e)
                    {
                        failureMessage = e.getMessage();
                        hasExceptions = true;
                    }

                    pdfDoc.addPage(pdfPageToBuild);
                    pdfDoc.write();
                    outputStream.close();
                }

                // The buffer starts at 5 KB and grows as the writer needs.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(5*1024);
                Document pdfDoc = PdfFactory.createDocument(outputStream, getPdfPageWidth(), getPdfPageHeight(), getPdfPageWidth(), getPdfPageHeight());

                Page pdfPageToBuild = PdfFactory.createPage(getPdfPageWidth(), getPdfPageHeight(), 0.0, false, false, true);
                pdfPageToBuild.setOrigin(0.0, 0.0, getPdfPageWidth(), getPdfPageHeight(), 1234);
                pdfPageToBuild.drawFakeMarkings();

                // A drawing failure is recorded but the document is still written and rendered;
                // the error image then replaces the result at the end.
                try
                {
                    XmlToPDF tool = new XmlToPDF();
                    // The caption is drawn at scale 1.0 with no PDF shadow; the flag tells the
                    // drawer to mirror when this view mirrors, and the shadow is added later as a
                    // bitmap.
                    tool.drawBasicCaption(pdfPageToBuild, caption, (mirrorWidth != -1), 1.0, EnumPageShadow.NONE, false, 0.0, 0);
                }
                catch (Exception e)
                {
                    failureMessage = e.getMessage();
                    hasExceptions = true;
                }

                pdfDoc.addPage(pdfPageToBuild);
                pdfDoc.write();
                outputStream.close();

                // get a bitmap image
                ByteBuffer buffer = ByteBuffer.wrap(outputStream.toByteArray());
                PDFFile pdffile = new PDFFile(buffer);
                PDFPage pdfPageToRender = pdffile.getPage(1);

                if (pdfPageToRender != null)
                {
                    // draw at the caption's boundingbox location
                    BoundingBox bb = caption.getPlaceHolder().getBoundingBox();
                    CaptionDecorator decorator = caption.getDecorator();
                    if (decorator != null) bb = decorator.constrainBoundingBox(bb);
                    double x = bb.getX();
                    double y = bb.getY();
                    // PDF y runs up from the bottom, so the caption's top-based y is flipped.
                    // Example: page height 612, y 100, height 50 give 612 - 100 - 50 = 462.
                    final double ry = (int)pdfPageToRender.getBBox().getHeight() - y - caption.getHeight();
                    // Pixels per point, used to turn the 9-pixel margin into points. Example:
                    // component width 300 and caption width 150 give 2, so the margin is 4.5
                    // points.
                    double scale = getWidth() / caption.getWidth(); // screen pixels per point
                    final double marginInPoints = 9.0 / scale;

                    Rectangle rec = new Rectangle((int)(x - marginInPoints), (int)(ry - marginInPoints), (int)(caption.getWidth() + 2.0*marginInPoints), (int)(caption.getHeight() + 2.0*marginInPoints));
                    // When mirroring, the clip's x is flipped across the page width the same way
                    // the constructor flips the view.
                    if (mirrorWidth > 0) {
                        rec.setLocation((int)(mirrorWidth - x - caption.getWidth() - marginInPoints), (int)(ry - marginInPoints));
                    }
                    Rectangle bounds = getBoundsUnRotated();
                    int w = (int)bounds.width + 18;
                    int h = (int)bounds.height + 18;
                    // Rasterises just the clip rectangle into a w by h image, without a page
                    // background, and waits until rendering has finished.
                    BufferedImage pdfImage = (BufferedImage)pdfPageToRender.getImage(w, h, rec, null, false, true);
                    pdfPageToRender.finish();

                    result = GraphicsUtil.createCompatibleImage(pdfImage.getWidth(null), pdfImage.getHeight(null), 3);
                    Graphics2D g = (Graphics2D) result.getGraphics();

                    // The shadow, offset by a direction that depends on the caption angle, is
                    // drawn first so the text covers it.
                    if (shadowOn)       // draw the text shadow
                    {
                        BufferedImage textShadowImage = Shadows.createTextShadowImage(pdfImage, false);
                        Point2D offset = Shadows.getTextShadowDrawingOffsetOnScreen(caption.getAngle());
                        AffineTransform oldTransform = g.getTransform();
                        g.translate(offset.getX(), offset.getY());
                        g.drawImage(textShadowImage, 0, 0, null);
                        g.setTransform(oldTransform);
                    }
                    // The rendered text is drawn scaled to exactly w by h, matching the 9-pixel
                    // margin that paintComponent removes.
                    g.drawImage(pdfImage, 0, 0, w, h, null);
                    g.dispose();
                }
            }
            catch (Exception e)
            {
                failureMessage = e.getMessage();
                hasExceptions = true;
            }

            // The error image has the same size as a normal result, so paintComponent's 9-pixel
            // offset still lines it up.
            if (hasExceptions)
            {
                // draw an error message image instead of the text
                Rectangle bounds = getBoundsUnRotated();
                result = GraphicsUtil.createCompatibleImage(((int)bounds.getWidth() + 18), ((int)bounds.getHeight() + 18), 3);

                Graphics ig = result.getGraphics();
                String msg = failureMessage != null ? TEXTUI_ERROR_MESSAGE +"\n"+"\""+failureMessage+"\"" : TEXTUI_ERROR_MESSAGE;
                ig.setColor(Color.BLACK);
                Drawing.drawStrings(ig, msg.split("\n"), Color.GREEN, result.getWidth(), result.getHeight());
                if (failureMessage != null) Utilities.print("TextUI - getTextPdfImage()" + failureMessage.toString()); else Utilities.print("TextUI - getTextPdfImage()");
            }
            return result;
        }
    }

    /**
     * Get the width of the pdf image to be generated. Cover Pane pdf image
     * uses special width and height.
     */
    private int getPdfPageWidth() {
        // Custom cover pages use a 1000 by 1000 PDF page; other pages are 792 wide.
        if (caption.getPage().isCustomCoverPage())
            return 1000;
        return 792;
    }

    /**
     * Get the height of the pdf image to be generated. Cover Pane pdf image
     * uses special width and height.
     */
    private int getPdfPageHeight() {
        // Custom cover pages are 1000 high; other pages are 612 high.
        if (caption.getPage().isCustomCoverPage())
            return 1000;
        return 612;
    }

    /**
     * Only stored; the text shows on the next paint, and only while interactive decorations are
     * on.
     */
    public void setOverlayText(String overlayText)
    {
        this.overlayText = overlayText;
    }

    /**
     * A text field should also be considered empty if it contains
     * EMPTY_INVITE_INTERACTIVE
     */
    public static boolean isTextFieldEmpty(String text)
    {
        // Null, whitespace-only such as "  ", or text containing the invite string all count as
        // empty.
        if (text == null) { return true; }
        if (text.trim().equals("")) { return true; }
        if (text.contains(EMPTY_INVITE_INTERACTIVE)) { return true; }
        return false;
    }

    private boolean importPhoto(DTPhoto dndOrigin)
    {
        // The parent must be a PagePane; the photo import works on this caption's page.
        return PhotoUITransferHandler.importPhoto(dndOrigin, dndOrigin.getPageNumber(), (PagePane)getParent(), caption.getPage());
    }

    /**
     * Dropping a caption onto itself does nothing and reports no import; otherwise a swap command
     * exchanges the two captions, named by source page and element id followed by destination page
     * and element id.
     */
    protected boolean importCaption(DTTextUITransferable source, TextUI destinationTextUI)
    {
        // if same page and page element position do nothing.
        if (source.getPageNumber() == destinationTextUI.getPageNumber() && source.getElementId() == destinationTextUI.getElementId())
        {
            Utilities.print("TextUI - swapping same caption  --  do nothing");
            return false;
        }
        Utilities.print("TextUI - swapping text:");
        Utilities.print("   src <" + source.getText() + ">");
        if (destinationTextUI != null) {Utilities.print("  dest <" + destinationTextUI.getCaption().getText() + ">");}
        CommandFactory.execute(EnumCommand.SWAP_CAPTION, new Object[] {source.getPageNumber(), source.getElementId(), destinationTextUI.getPageNumber(), destinationTextUI.getElementId()});
        return true;
    }

    /**
    * The TextUITransferHandler is used to drag an entire TextUI to a new location.
    */
    public class TextUITransferHandler extends TransferHandler
    {
        @Override
		protected Transferable createTransferable(JComponent comp)
        {
            // The drag carries the whole view, from which the drop side reads page number, element
            // id and text.
            return new DTTextUITransferable((TextUI)comp);
        }

        @Override
    	public Image getDragImage()
        {
            // don't want image to follow dragging cursor so create an
            // image of 1x1 pixel in size (you can't have a NULL image!)
        	BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            return img;
        }

        /**
         * Nothing is cleaned up after the drag: a caption swap is done by the drop side's command.
         */
        @Override
		protected void exportDone(JComponent source, Transferable data, int action)
        {
        }

		/**
		 * Only copy is offered; moving a caption is done by swapping, not by removing it here.
		 */
		@Override
		public int getSourceActions(JComponent comp) { return COPY; }

		@Override
		public boolean importData(JComponent comp, Transferable t)
		{
            // Only the first flavor is checked in each branch. Decorator branches run only when
            // canImport accepts; the caption and photo branches run regardless, and a failed
            // branch falls through to the later checks.
            DataFlavor[] dataFlavors = t.getTransferDataFlavors();
            // If drop object is a decorator, import it
            if (canImport(comp, dataFlavors))
            {
                TextUI textUIDest = (TextUI)comp;
                if (dataFlavors != null && dataFlavors.length > 0)
                {
                    // Photo and clipart decorators are added to the page holding this caption, not
                    // to the caption.
                    if (dataFlavors[0].equals(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor))
                    {
                        try
                        {
                            DecoratorTransferable transferData = (DecoratorTransferable)
                                t.getTransferData(PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor);
                            if (RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)textUIDest.getParent(), textUIDest.getCaption().getPage(), null, null))
                            {
                                return true;
                            }
                        }
                        catch (UnsupportedFlavorException ufe)
                        {
                            Utilities.print("importData: unsupported data flavor - " + ufe.toString());
                        }
                        catch (Exception e)
                        {
                            Utilities.printStack(e, "importData: exception");
                        }
                    }
                    else if (dataFlavors[0].equals(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor))
                    {
                        try
                        {
                            DecoratorTransferable transferData = (DecoratorTransferable)
                                t.getTransferData(ClipartDecoratorTransferable.pinpClipartDecoratorFlavor);
                            if (RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)textUIDest.getParent(), textUIDest.getCaption().getPage(), null, null))
                            {
                                return true;
                            }
                        }
                        catch (UnsupportedFlavorException ufe)
                        {
                            Utilities.print("importData: unsupported data flavor - " + ufe.toString());
                        }
                        catch (Exception e)
                        {
                            Utilities.printStack(e, "importData: exception");
                        }
                    }
                    else if (dataFlavors[0].equals(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor))
                    {
                        try
                        {
                            DecoratorTransferable transferData = (DecoratorTransferable)
                                t.getTransferData(CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor);
                            if (canReplaceDecorator(transferData))
                            {
                                if (RemotePluginInfoTransferHandler.importDecorator(transferData, null, null, null, textUIDest.getCaption()))
                                    return true;
                            }
                            // otherwise add it to the page
                            else
                            {
                                if (RemotePluginInfoTransferHandler.importDecorator(transferData, (PagePane)textUIDest.getParent(), textUIDest.getCaption().getPage(), null, null))
                                    return true;
                            }
                        }
                        catch (UnsupportedFlavorException ufe)
                        {
                            Utilities.print("importData: unsupported data flavor - " + ufe.toString());
                        }
                        catch (Exception e)
                        {
                            Utilities.printStack(e, "importData: exception");
                        }
                    }
                }
            }

            // If drop object is of type DTTextUITransferable, then import the text as caption
            try
            {
            	// A dragged caption swaps places with this one through importCaption.
            	if (dataFlavors != null && dataFlavors.length > 0 && dataFlavors[0].equals(DTTextUITransferable.pinpTextFlavor))
                {
                    Object data = t.getTransferData(DTTextUITransferable.pinpTextFlavor);
                    if (data != null && data instanceof DTTextUITransferable)
                    {
                        return importCaption((DTTextUITransferable)data, (TextUI)comp);
                    }
                }
            }
            catch (UnsupportedFlavorException ufe)
            {
                Utilities.print("TextUI - importData (string): unsupported data flavor - " + ufe.toString());
            }
            catch (Exception e)
            {
            	Utilities.printStack(e, "TextUI - importData (string) exception");
            }

            try
            {
            	// The photo data may be a DTPhoto itself or a DTPhotoTransferable wrapping one;
            	// both end in importPhoto.
            	if (dataFlavors != null && dataFlavors.length > 0 && dataFlavors[0].equals(DTPhotoTransferable.pinpImageFlavor))
                {
            		Object data = t.getTransferData(DTPhotoTransferable.pinpImageFlavor);
            		if (data != null)
            		{
            			if (data instanceof DTPhoto)
            			{
            				return importPhoto((DTPhoto)data);
            			}
            			else if (data instanceof DTPhotoTransferable)
            			{
            				Object transferData = ((DTPhotoTransferable)data).getTransferData(DTPhotoTransferable.pinpImageFlavor);
            				if (transferData != null && transferData instanceof DTPhoto)
            				{
                				return importPhoto((DTPhoto)transferData);
            				}
            			}
                    }
                }
            }
            catch (UnsupportedFlavorException ufe)
            {
                Utilities.print("TextUI - importData (image): unsupported data flavor - " + ufe.toString());
            }
            catch (Exception e)
            {
            	Utilities.printStack(e, "TextUI - importData (image) exception");
            }
            finally
            {
            	// Issued whenever control reaches the photo block, including after a photo import
            	// returns; an earlier successful decorator or caption import returns before this
            	// point.
            	SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
            }

            return false;
		}

		@Override
		public boolean canImport(JComponent comp, DataFlavor[] flavors)
		{
		    // Captions in table-of-contents projects, and captions on pages that forbid layout
		    // changes, refuse every drop; any other component goes straight to the flavor test.
		    if (comp instanceof TextUI)
		    {
		        TextUI c = (TextUI)comp;
                if (c.getCaption().isTOCProjectType()) { return false; }

                if (!c.getCaption().getPage().isLayoutChangesAllowed())
                    return false;
		    }
            // Accepts if any offered flavor is one of the five this handler knows, even though
            // importData acts only on the first.
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavors[i].equals(DTTextUITransferable.pinpTextFlavor) || flavors[i].equals(DTPhotoTransferable.pinpImageFlavor)
                    || PhotoDecoratorTransferable.pinpPhotoDecoratorFlavor.equals(flavors[i])
                    || ClipartDecoratorTransferable.pinpClipartDecoratorFlavor.equals(flavors[i])
                    || CaptionDecoratorTransferable.pinpCaptionDecoratorFlavor.equals(flavors[i]))
                {
                    return true;
                }
            }
            return false;
		}
    }

    /**
     * Replacing is allowed only when the dragged plugin's kind equals this caption's decorator
     * kind, with a caption without a decorator treated as kind decoration. The remote plugin's
     * name is preferred over a development plugin name; with neither, draggedKind stays null and
     * the result is false.
     */
    private boolean canReplaceDecorator(DecoratorTransferable transferData)
    {
        // if you are hovering dragging/dropping over a a decorator from the same 'family'
        // then replace it
        CaptionDecorator.Kind kind = caption.getDecorator() != null ? caption.getDecorator().kind() : CaptionDecorator.Kind.decoration;
        CaptionDecorator.Kind draggedKind = null;
        RemotePluginsList.RemotePluginInfo remotePluginInfo = transferData.getRemotePluginInfo();
        if (remotePluginInfo != null)
        {
            draggedKind = CaptionDecorator.kind(remotePluginInfo.getName());
        }
        else
        {
            String devPluginName = transferData.getDevPluginName();
            if (devPluginName != null)
            {
                draggedKind = CaptionDecorator.kind(devPluginName);
            }
        }
        return kind.equals(draggedKind);
    }

    /**
     * Returns false without a decorator. Otherwise it maps the point into the unrotated frame,
     * shifts it by the layer margins into image coordinates and hit-tests the cached overlay, then
     * the underlay; the text image is not tested.
     */
    public boolean isInDecoration(int x, int y)
    {
        CaptionDecorator decorator = caption.getDecorator();
        if (decorator == null) { return false; }

        Point localPoint = rotator.inverseRotatePoint(x, y);
        BoundingBox bb = caption.getBoundingBox();
        if (decorator != null)
        {
            Insets margins = decorator.getLayersMarginsInPixels(bb, scale);
            Point hitPoint = new Point(localPoint);
            hitPoint.translate(margins.left, margins.top);
            if (GraphicsUtil.hitTestImage(decorationsCache.getImage("overlay"), hitPoint)) return true;
            if (GraphicsUtil.hitTestImage(decorationsCache.getImage("underlay"), hitPoint)) return true;
        }
        return false;
    }
}

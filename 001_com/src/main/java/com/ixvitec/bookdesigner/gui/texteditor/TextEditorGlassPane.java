package com.ixvitec.bookdesigner.gui.texteditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.TextAttr;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.GlassPane;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.RotatedCustomToolbar;
import com.ixvitec.bookdesigner.plugins.CaptionDecorator;
import com.ixvitec.bookdesigner.plugins.DecoratorUIPanelHost;
import com.ixvitec.bookdesigner.plugins.IMissingDecorator;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.bookdesigner.util.graphics.Drawing;
import com.ixvitec.bookdesigner.util.graphics.GraphicsUtil;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.border.LineBorder;


/**
 * Modal overlay that edits a copy of a caption in a form and writes the result back to the book
 * through commands. The rest of the window is dimmed behind the form.
 */
public class TextEditorGlassPane extends GlassPane implements DecoratorUIPanelHost {

    /**
     * Above the drag layer, so the editor covers anything being dragged in dndLayeredPane.
     */
    private static final int PSEUDO_GLASS_PANE_LAYERED_PANE_INDEX = JLayeredPane.DRAG_LAYER.intValue() + 1000;

    private CaptionDecorator initialDecorator;

    /**
     * Caption used to work with changes specified in the form
     */
    private BasicCaption tempCaption;

    private CaptionDecorator tempDecorator;

    private final MainWindow mainWindow;

    private boolean painting = false;

    private BasicCaption caption;

    private final TextEditorForm textEditorForm;

    /**
     * The form edits only tempCaption. The real caption changes only in apply or
     * removeCaptionDecorator, so closing the editor in any other way leaves it as it was.
     */
    public TextEditorGlassPane(MainWindow mainWindow, PagePane pagePane, TextUI textUI, boolean decoratorIsEditable) {
        super(mainWindow);
        this.mainWindow = mainWindow;
        this.caption = textUI.getCaption();

        this.initialDecorator = caption.getDecorator();

        // we need some place holder for rendering the decorated caption.
        // The place holder is a copy of caption place holder without rotation angle.
        CaptionHolder fakePlaceHolder = new CaptionHolder((CaptionHolder)caption.getPlaceHolder(), 1.0);
        BoundingBox bb = fakePlaceHolder.getBoundingBox();
        // Same position and size, but rotation is set to 0.0 so the form shows the caption
        // upright.
        fakePlaceHolder.setBoundingBox(new BoundingBox(bb.getX(), bb.getY(), bb.getWidth(), bb.getHeight(), 0.0));

        // create tempcaption and set decorator
        tempCaption = BasicCaption.createFakeBasicCaption(caption, caption.getPage(), fakePlaceHolder);

        if (initialDecorator != null) {
            String decoratorInitData = initialDecorator.getInitData();

            // create the tempDecorator with the same initData
            tempDecorator = (CaptionDecorator)initialDecorator.getBuiltBy().build(decoratorInitData);

            // for missing decorators, need to init with original initData
            if (initialDecorator instanceof IMissingDecorator) {
                tempDecorator.init(initialDecorator.getBuilderSerializationName(), decoratorInitData);
            }

            int pageNumber = caption.getPageNumber();
            Integer elementId = caption.getElementId();
            Book book = caption.getPage().getBook();

            // set tempDecorator as decorator for tempCaption.
            CommandFactory.execute(EnumCommand.SET_CAPTION_DECORATOR, tempCaption, tempDecorator);

            // get page and point caption to element id within the page
            Page newPage = book.getPage(pageNumber);
            // The caption is read again from its page by element id after the command has run.
            // Later commands then act on the element the page holds now, not on the reference
            // taken before.
            caption = (BasicCaption)newPage.getPageElement(elementId);
        }

        // Clicking the dimmed area outside the form applies the edit; it does not cancel.
        // textEditorForm is assigned later in the constructor, and this listener only reads it on
        // a click.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                java.awt.Point mouseScreenLoc = e.getLocationOnScreen();
                java.awt.Point formScreenLoc = textEditorForm.getLocationOnScreen();
                java.awt.Rectangle formScreenRectangle = new java.awt.Rectangle(formScreenLoc, textEditorForm.getSize());
                if (!formScreenRectangle.contains(mouseScreenLoc)) {
                    // the click was outside displayed pane: apply
                    apply();
                }
            }
        });

        // Only undecorated captions off the jacket spine get a captured background; otherwise the
        // form receives null.
        BufferedImage backgroundImage = null;
        if (caption.getDecorator() == null && !caption.isOnJacketSpine()) {
            backgroundImage = renderBackgroundImage(pagePane, textUI);
        }

        java.awt.Rectangle bounds = pagePane.getParent().getParent().getBounds();

        textEditorForm = new TextEditorForm(this, tempCaption, bounds, backgroundImage, textUI.getBoundsUnRotated(), decoratorIsEditable);
        textEditorForm.setBackground(Color.WHITE);
        textEditorForm.setBorder(new LineBorder(Color.BLACK));

        // resize dialog relative to the pagepane size
        int w = (int)(bounds.width * Application.GLASSPANES_WIDTH_RATIO);
        int h = (int)(bounds.height * Application.GLASSPANES_HEIGHT_RATIO);
        textEditorForm.setPreferredSize(new Dimension(w, h));
        textEditorForm.setSize(new Dimension(w, h));

        // center dialog
        UI.centerComponent(textEditorForm, bounds);
        add(textEditorForm);

    }

    /**
     * Captures what lies under the caption, so the form can show the text over its real page
     * background. The result is the size of the text bounds without decoration margins; parts
     * outside the visible pane stay transparent.
     */
    private BufferedImage renderBackgroundImage(PagePane pagePane, TextUI textUI) {
        // hide the text UI and the toolbars while capturing
        boolean oldVisibility = textUI.isVisible();
        textUI.setVisible(false);
        for (Component comp : this.getComponents()) {
            if (comp instanceof RotatedCustomToolbar) {
                comp.setVisible(false);
            }
        }

        // hide page toolbar if visible
        pagePane.hidePageToolBar();

        // 1 - take screenshot of pagepane, excluding decorators
        BufferedImage image = GraphicsUtil.createCompatibleImage(pagePane.getParent().getWidth(), pagePane.getParent().getHeight());
        Graphics2D printG = (Graphics2D)image.getGraphics();
        pagePane.getParent().print(printG);
        printG.dispose();

        //
        // 2 - get intersection of visible image (panepage in case of partially hidden pagepane) and textui bounds
        //

        Rectangle r1 = new Rectangle(image.getWidth(), image.getHeight());

        Rectangle r2 = textUI.getBoundsWithoutDecorationPluginMargins();
        // The text bounds are relative to pagePane, so they are shifted into parent coordinates to
        // match the screenshot. For example, (10, 20) in a pane at (5, 40) becomes (15, 60).
        r2.setLocation((int)(r2.getX() + pagePane.getX()), (int)(r2.getY() + pagePane.getY()));

        // Clipped to the screenshot because getSubimage needs a non-empty region lying inside the
        // image.
        Rectangle imageToGrabDimension = r1.intersection(r2);

        // 3 - get background image
        // img is the intersection between visible pagePanel and textUI
        BufferedImage img = image.getSubimage((int)imageToGrabDimension.getX(), (int)imageToGrabDimension.getY(),
            (int)imageToGrabDimension.getWidth(), (int)imageToGrabDimension.getHeight());

        // 4 - fill a background image with the size of the TextUI bounds.
        // The areas that are not inside TextUI image are transparent.

        BufferedImage backgroundImage = GraphicsUtil.createCompatibleImage((int)r2.getWidth(), (int)r2.getHeight(),
            3);

        Graphics g = Drawing.createMediumQualityGraphics(backgroundImage); // G2D
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());

        // 5 - draw result image in the transparent background

        int offsetX = r2.getX() < 0 ? (int)-r2.getX() : 0;
        int offsetY = r2.getY() < 0 ? (int)-r2.getY() : 0;
        g.drawImage(img, offsetX, offsetY, null);
        g.dispose();

        // 6 - restore overlay before re-rendering
        for (Component comp : this.getComponents()) {
            if (comp instanceof RotatedCustomToolbar) {
                comp.setVisible(true);
            }
        }
        textUI.setVisible(oldVisibility);

        return backgroundImage;
    }

    @Override
    protected void onApply() {
        apply();
    }

    @Override
    protected void onCancel() {
        cancel();
    }

    @Override
    public void apply() {

        // If the check throws, this stays true: no message is shown and the text is still saved.
        boolean isValidText = true;
        try {
            // check if caption text is empty or has no []
            isValidText = BasicCaption.isValidTextEntry(tempCaption.getText());
        } catch (Exception e) {
            Utilities.print(e.toString());
        }

        TextAttr textAttr = new TextAttr(
            tempCaption.getFontName(),
            tempCaption.getFontSize(),
            tempCaption.getColor(),
            tempCaption.getAlignment(),
            tempCaption.getVertAlignment(),
            tempCaption.getBoxAttr());

        if (tempDecorator != null) {
            // if decorator specified, we DO update captionText (even if the text
            // is empty), then set the decorator.

            CommandFactory.execute(EnumCommand.REPLACE_CAPTION, caption.getPageNumber(), caption.getElementId(), tempCaption.getText(), textAttr, this.tempCaption.getLines(), tempCaption.getMetadata());
            CommandFactory.execute(EnumCommand.SET_CAPTION_DECORATOR, caption, tempDecorator);

        } else {
            // no decorator: only replace the caption
            CommandFactory.execute(EnumCommand.REPLACE_CAPTION, caption.getPageNumber(), caption.getElementId(), tempCaption.getText(), textAttr, this.tempCaption.getLines(), tempCaption.getMetadata());
        }

        // if invalid text, display message
        if (!isValidText) {
            // Shown only after the text has been saved, so invalid text is kept as entered.
            javax.swing.JOptionPane.showMessageDialog(null, Resource.BUNDLE.getString("TEXT_BRACKET_MSG"));
        }

        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, caption.getPageNumber());

        close();
    }

    @Override
    public void removeCaptionDecorator() {
        if (caption.isDefaultDecoratorText()) {
            // remove
            CommandFactory.execute(EnumCommand.REMOVE_CAPTION, caption.getPageNumber(), caption.getElementId());
        } else {
            CommandFactory.execute(EnumCommand.SET_CAPTION_DECORATOR, caption, null);
        }
        close();

    }

    @Override
    public void removePhotoDecorator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removePhotoTitleDecorator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel() {
        close();
    }

    @Override
    public void open() {
        // Covers the whole frame so clicks outside the form reach this pane's mouse listener.
        setSize(parentFrame.getSize());
        // Disable the main window menubar while the editor is open, so that
        // the keyboard shortcuts on the main form don't work (not on Mac OS X).
        if (!Application.isMacOSX()) {
            mainWindow.getJMenuBar().setEnabled(false);
        }

        // close removes the pane from the same layered pane.
        MainWindow.dndLayeredPane.add(this, PSEUDO_GLASS_PANE_LAYERED_PANE_INDEX, 0);
        setVisible(true);
        textEditorForm.setInitialFocus();

    }

    // ------ GlassPane events ------

    @Override
    public void close() {
        // Reverses open: the menubar is re-enabled only where open disabled it.
        setVisible(false);
        MainWindow.dndLayeredPane.remove(this);
        if (!Application.isMacOSX()) {
            mainWindow.getJMenuBar().setEnabled(true);
        }
        parentFrame.repaint();

        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, caption.getPageNumber(), false);

    }

    @Override
    protected void paintComponent(Graphics g) {
        // A paint call made while one is already running returns without drawing.
        if (painting) {
            return;
        }
        painting = true;

        getRootPane();

        // darken everything behind the editor form
        Graphics2D g2d = (Graphics2D)g.create();
        // 50% black over the whole pane. The form is a child and is painted after this, so it is
        // not dimmed.
        AlphaComposite alpha = AlphaComposite.SrcOver.derive(0.5f);
        g2d.setComposite(alpha);
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.dispose();
        super.paintComponent(g);

        painting = false;
    }

}

/*
 * Shows a half-transparent overlay that holds the decorator options form for one photo, so its
 * frame and title decorators can be edited and then applied or dropped. The constructor copies
 * each decorator by rebuilding it from its own init data and attaches the copies to a fake photo,
 * so the form only changes those copies. Applying sends the copies to the real photo through
 * CommandFactory; cancelling leaves it as it was. Apply, cancel and the photo and title remove
 * actions all end in close(), which also asks for the page content to be redrawn.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.GlassPane;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class DecoratorOptionsGlassPane extends GlassPane implements DecoratorUIPanelHost {

    /**
     * The photo being edited; onApply replaces it with the element read back from the book after
     * the decorator command runs.
     */
    private Photo photo;
    private PhotoDecorator initialDecorator;
    private PhotoTitleDecorator initialTitleDecorator;
    private JPanel formPanel;
    /**
     * Re-entry guard for paintComponent, true only while a paint is in progress.
     */
    private boolean painting = false;
    /**
     * Editable copies handed to the form; each stays null when the photo had no such decorator,
     * and onApply then skips that command.
     */
    private PhotoDecorator tempDecorator;
    private PhotoTitleDecorator tempTitleDecorator;

    public DecoratorOptionsGlassPane(MainWindow mainWindow, PagePane pagePane, Photo decoPhoto) {
        super(mainWindow);

        photo = decoPhoto;
        initialDecorator = decoPhoto.getDecorator();
        initialTitleDecorator = decoPhoto.getTitleDecorator();

        // Copies the holder at scale 1.0 and rebuilds its bounding box with the same x, y, width
        // and height but 0.0 as the fifth value, giving the preview photo its own geometry.
        PhotoHolder fakePlaceHolder = new PhotoHolder((PhotoHolder) decoPhoto.getPlaceHolder(), 1.0d);
        BoundingBox bb = fakePlaceHolder.getBoundingBox();
        fakePlaceHolder.setBoundingBox(new BoundingBox(bb.getX(), bb.getY(), bb.getWidth(), bb.getHeight(), 0.0));

        // Deep copies

        if (initialDecorator != null) {
            String decoratorInitData = initialDecorator.getInitData();

            // Building from the original's init data produces a separate instance, so edits in the
            // form never reach the original decorator.
            tempDecorator = (PhotoDecorator) initialDecorator.getBuiltBy().build(decoratorInitData);

            // Initialize the temporary decorator
            if (initialDecorator instanceof IMissingDecorator) {
                // Decorators marked IMissingDecorator are also given the builder's serialization
                // name together with the same init data.
                tempDecorator.init(initialDecorator.getBuilderSerializationName(), decoratorInitData);
            }
        }

        if (initialTitleDecorator != null) {
            String decoratorInitData = initialTitleDecorator.getInitData();

            tempTitleDecorator = (PhotoTitleDecorator) initialTitleDecorator.getBuiltBy().build(decoratorInitData);

            // Initialize the temporary decorator
            if (initialTitleDecorator instanceof IMissingDecorator) {
                tempTitleDecorator.init(initialTitleDecorator.getBuilderSerializationName(), decoratorInitData);
            }
        }

        // The fake photo keeps the real photo's page but uses the copied holder and decorators,
        // and the form works only on it.
        Photo tempPhoto = Photo.createFakePhoto(decoPhoto, decoPhoto.getPage(), fakePlaceHolder, tempDecorator, tempTitleDecorator);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Point mouseScreenLoc = e.getLocationOnScreen();
                // formPanel is set later in this constructor, but the listener can only fire after
                // construction, so it is set by then.
                Point formScreenLoc = formPanel.getLocationOnScreen();
                Rectangle formScreenRectangle = new Rectangle(formScreenLoc, formPanel.getSize());

                // A click anywhere outside the form applies the changes; it does not cancel them.
                if (!formScreenRectangle.contains(mouseScreenLoc)) {
                    onApply();
                }
            }

        });

        // The form is sized against the bounds of the page pane's grandparent, not against the
        // page pane itself.
        Rectangle bounds = pagePane.getParent().getParent().getBounds();
        
        DecoratorOptionsForm form = new DecoratorOptionsForm(tempPhoto, bounds);
        form.setGlassPaneHost(DecoratorOptionsGlassPane.this);
        
        formPanel = form;
        formPanel.setBackground(Color.WHITE);
        formPanel.setBorder(new LineBorder(Color.BLACK));
        
        int w = (int) (bounds.width * Application.GLASSPANES_WIDTH_RATIO);
        
        // Narrow areas get almost the full width instead; for example, if the ratio gives 700 on a
        // 1000 px area, w becomes 990.
        if (w < 780){
            w = (int) (bounds.width * 0.99d);
        }
        
        int h = (int) (bounds.height * Application.GLASSPANES_HEIGHT_RATIO);
        
        formPanel.setPreferredSize(new Dimension(w, h));
        formPanel.setSize(new Dimension(w, h));

        UI.centerComponent(formPanel, bounds);
        add(formPanel);
        
        // Focus is set when the pane is shown, because before that the form is not displayed.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                form.setInitialFocus();
            }
        });
    }

    @Override
    protected void onApply() {
        if (tempDecorator != null) {
            int pageNumber = photo.getPageNumber();
            Integer elementId = photo.getElementId();
            Book book = photo.getPage().getBook();

            // Runs the command with the copy; the trailing false is passed to every decorator
            // command in this class.
            CommandFactory.execute(EnumCommand.SET_PHOTO_DECORATOR, new Object[]{photo, tempDecorator, false});

            // The photo is read back by page number and element id so that the title command and
            // close() act on the element now stored on the page, not on the reference held before
            // the command.
            Page newPage = book.getPage(pageNumber);
            photo = (Photo) newPage.getPageElement(elementId);
        }
        if (tempTitleDecorator != null){
            CommandFactory.execute(EnumCommand.SET_PHOTO_TITLE_DECORATOR, new Object[]{photo, tempTitleDecorator, false});
        }
        close();
    }

    @Override
    protected void onCancel() {
        close();
    }

    @Override
    public void close() {
        super.close();
        // Refreshes the page that holds the photo so that applied or removed decorators appear.
        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{photo.getPageNumber(), false});
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        // Draws on a copy of the Graphics so the changed composite does not carry over to later
        // painting; the whole pane is filled black at 50% alpha over what lies beneath.
        Graphics2D g2d = (Graphics2D) g.create();
        AlphaComposite alpha = AlphaComposite.SrcOver.derive(0.5f);
        g2d.setComposite(alpha);
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.dispose();
        painting = false;
    }

    @Override
    public void apply() {
        onApply();
    }

    @Override
    public void removeCaptionDecorator() {
        
    }

    @Override
    public void removePhotoDecorator() {
        // For clipart, the decorator is cleared and then a replace-photo command is issued from
        // this element's page and id to an empty transferable; other photos only have the
        // decorator cleared.
        if (photo.isClipartMode()) {
            CommandFactory.execute(EnumCommand.SET_PHOTO_DECORATOR, new Object[]{photo, null, false});
            CommandFactory.execute(EnumCommand.REPLACE_PHOTO, new Object[]{
                new DTPhotoTransferable(photo.getPageNumber().intValue(), photo.getElementId().intValue()),
                new DTPhotoTransferable(null, null, null),
                false, true
            });
        } else {
            CommandFactory.execute(EnumCommand.SET_PHOTO_DECORATOR, new Object[]{photo, null, false});
        }

        close();
    }

    @Override
    public void removePhotoTitleDecorator() {
        // Passing null as the decorator clears the title decorator on the real photo right away,
        // without going through the copies.
        CommandFactory.execute(EnumCommand.SET_PHOTO_TITLE_DECORATOR, new Object[]{photo, null, false});
        close();
    }

    @Override
    public void cancel() {
        // Cancel and close
        onCancel();
    }

}

/*
 * Shows a dimmed overlay over the window with a decorator settings form centred on it, so the user
 * can edit a copy of a photo's decorator. The copy is rebuilt from the original's init data and
 * handed to PhotoDecoratorOptionsForm, which calls back through apply, remove or cancel. Apply and
 * remove issue a SET_PHOTO_DECORATOR command, with the copy or with null, while cancel changes
 * nothing. Every path ends in close, which swaps the glass pane for an empty label and refreshes
 * the photo's page. Escape cancels, and a click outside the form applies.
 */
package com.ixvitec.bookdesigner.plugins;

import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class PhotoDecoratorOptionsGlassPane extends JComponent implements PhotoDecoratorUIPanelHost {
    private PhotoDecorator initialDecorator;
    private PagePane photoPagePane;
    private Photo photo;
    String decoratorInitData;
    private boolean painting = false;
    private PhotoDecorator tempDecorator;
    private JPanel formPanel;

    public PhotoDecoratorOptionsGlassPane(PagePane pagePane, PhotoDecorator deco, Photo photo) {
        this.photoPagePane = pagePane;
        this.initialDecorator = deco;
        this.photo = photo;

        // The edited decorator is built anew from the original's init data, so changes made
        // through the form go to this separate instance until apply commits it.
        decoratorInitData = initialDecorator.getInitData();
        tempDecorator = (PhotoDecorator) initialDecorator.getBuiltBy().build(decoratorInitData);

        trapEventsGlassPane();

        requestFocusInWindow();
        // With focus traversal keys off, Tab presses arrive here as key events instead of moving
        // focus out of the overlay.
        setFocusTraversalKeysEnabled(false);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Both points are in screen coordinates, so the test holds however the form is
                // nested; a click on the form is ignored, and any other click applies the edit.
                Point mouseScreenLoc = e.getLocationOnScreen();
                Point formScreenLoc = formPanel.getLocationOnScreen();
                Rectangle formScreenRectangle = new Rectangle(formScreenLoc, formPanel.getSize());
                if (!formScreenRectangle.contains(mouseScreenLoc)) {
                    PhotoDecoratorOptionsGlassPane.this.onClicked();
                }
            }
        });

        // The form gets this pane as its host, so its Apply, Remove and Cancel buttons end up in
        // onApply, onRemove and onCancel here.
        PhotoDecoratorOptionsForm form = new PhotoDecoratorOptionsForm(tempDecorator, photo);
        form.setGlassPaneHost(this);
        formPanel = form.getContentPane();
        formPanel.setBackground(Color.WHITE);
        formPanel.setBorder(new LineBorder(Color.BLACK));
        formPanel.setPreferredSize(new Dimension(500, 500));
        formPanel.setSize(new Dimension(500, 500));
        // Kept hidden until the deferred block below sizes and positions it.
        formPanel.setVisible(false);
        add(formPanel);
        final JComponent glassPane = this;
        // Runs later on the event thread, after construction returns; the form becomes 600 by 500
        // and is centred on the page pane parent's bounds moved down 60 pixels, so a parent at y 0
        // with height 800 centres it around y 460 instead of 400.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                formPanel.setPreferredSize(new Dimension(600, 500));
                formPanel.setSize(new Dimension(600, 500));
                Rectangle bounds = photoPagePane.getParent().getBounds();
                bounds.y += 60;
                UI.centerComponent(formPanel, bounds);
                formPanel.setVisible(true);
            }
        });
    }

    /**
     * Empty listeners still matter: a component with mouse listeners receives the mouse events, so
     * clicks and moves do not reach the page underneath.
     */
    private void trapEventsGlassPane() {
        addMouseListener(new MouseAdapter() {
        });
        addMouseMotionListener(new MouseMotionAdapter() {
        });
        addKeyListener(new KeyAdapter() {
        });
        // Escape anywhere in the focused window cancels and discards the copy.
        registerKeyboardAction(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                       PhotoDecoratorOptionsGlassPane.this.onCancel();
                                   }
                               }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                WHEN_IN_FOCUSED_WINDOW);
    }

    private void onApply() {
        // Commits the edited copy to the photo through the command system, then closes.
        CommandFactory.execute(EnumCommand.SET_PHOTO_DECORATOR, new Object[]{photo, tempDecorator});
        close();
    }

    private void onRemove() {
        // A null decorator in the same command removes the photo's decorator.
        CommandFactory.execute(EnumCommand.SET_PHOTO_DECORATOR, new Object[]{photo, null});
        close();
    }

    private void onCancel() {
        close();
    }

    /**
     * A click outside the form counts as acceptance, not cancellation.
     */
    private void onClicked() {
        onApply();
    }

    private void close() {
        setVisible(false);
        // Replacing the glass pane with an empty label detaches this overlay, and the photo's page
        // is then redrawn through UPDATE_UI_PAGE_CONTENT.
        getRootPane().setGlassPane(new JLabel());
        CommandFactory.execute(EnumCommand.UPDATE_UI_PAGE_CONTENT, new Object[]{photo.getPageNumber(), false});
    }

    protected void paintComponent(Graphics g) {
        // The flag turns a nested paint call during this one into a no-op.
        if (painting) {
            return;
        }
        painting = true;
        Graphics2D g2d = (Graphics2D) g.create();
        // Half-transparent black over the whole pane dims everything behind it; the form, a child,
        // is painted afterwards on top.
        AlphaComposite alpha = AlphaComposite.SrcOver.derive(.5f);
        g2d.setComposite(alpha);
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.dispose();
        super.paintComponent(g);
        painting = false;
    }

    public void apply() {
        onApply();
    }

    public void remove() {
        onRemove();
    }

    public void cancel() {
        onCancel();
    }
}

/*
 * Shows a day-event editor form centred over a half-transparent black overlay and commits or
 * discards the form's edits. open works on a copy of the calendar project, builds the layout,
 * initialises the form, places the pane in MainWindow.dndLayeredPane and puts the calendar page
 * pane into glass-pane mode. A mouse press outside the form's panel commits through onApply.
 * onApply hands the edited copy to the main window, and onCancel does not. close undoes the steps
 * of open and is also the final step of both onApply and onCancel.
 */
package com.ixvitec.bookdesigner.gui.calendar.DayEventEditor;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.gui.GlassPane;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPagePane;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPageView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class DayEventEditorGlassPane extends GlassPane {
    /**
     * One below DRAG_LAYER, which is 399 with the standard constants, so the pane sits above the
     * popup layer (300) but under drag images.
     */
    private static final int PSEUDO_GLASS_PANE_LAYERED_PANE_INDEX = JLayeredPane.DRAG_LAYER-1;
    /**
     * Guards paintComponent against running again while a paint is already in progress.
     */
    private boolean painting = false;


    private final MainWindow mainWindow;
    private CalendarPageView parentPanel;
    private CalendarPagePane calendarPagePane;
    /**
     * Null whenever the editor is closed; the mouse handler and onApply both check it, so clicks
     * after close do nothing.
     */
    private DayEventEditorForm form = null;

    public DayEventEditorGlassPane(MainWindow mainWindow, CalendarPageView parentPanel, CalendarPagePane calendarPagePane) {
        super(mainWindow);
        this.mainWindow = mainWindow;
        this.parentPanel = parentPanel;
        this.calendarPagePane = calendarPagePane;

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (form != null) {
                    // Both points are in screen coordinates, so no conversion between the glass
                    // pane and the form panel is needed.
                    Point mouseScreenLoc = e.getLocationOnScreen();
                    Point formScreenLoc = form.getMainPanel().getLocationOnScreen();
                    Rectangle formScreenRectangle = new Rectangle(formScreenLoc, form.getMainPanel().getSize());
                    if (!formScreenRectangle.contains(mouseScreenLoc)) {
                        onApply();
                    }
                }
            }
        });
}
    @Override
    protected void onApply() {
        if (form != null) {
            // Works on the copy made in open, so the project given to open is only affected
            // through what calendarProjectChanged does with this copy.
            form.getCalendarProject().cleanUpUserEvents(form.getDay());
            mainWindow.calendarProjectChanged(form.getCalendarProject());
        }
        close();
    }

    @Override
    protected void onCancel() {
        close();
    }

    public void open(CalendarProject calendarProject, Calendar day, Dimension size, File projectPhotoProxyFolder) {
        // All editing happens on this copy; onCancel closes without handing it to the main window.
        final CalendarProject clonedCalendarProject = calendarProject.copy();

        // clear any previous contents of the glass pane
        removeAll();

        // center the form horizontally inside the glass pane:
        // HorizontalGlue, Form, HorizontalGlue
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        form = new DayEventEditorForm();
        JPanel formMainPanel = form.getMainPanel();
        formMainPanel.setBackground(Color.WHITE);
        formMainPanel.setBorder(new LineBorder(Color.BLACK, 2));


        // The maximum size is set as well so BoxLayout cannot stretch the form; the two glues
        // share the leftover width, which centres it.
        Dimension dimension = new Dimension(700, 400);
        formMainPanel.setSize(dimension);
        formMainPanel.setPreferredSize(dimension);
        formMainPanel.setMaximumSize(dimension);

        add(Box.createHorizontalGlue());
        add(formMainPanel);
        add(Box.createHorizontalGlue());

        setLocation(0,0);
        setSize(size);

        parentPanel.add(this);

        // The form is given the calendar page pane's size, not the size passed in for the glass
        // pane.
        form.init(this, clonedCalendarProject, day, calendarPagePane.getSize(), projectPhotoProxyFolder);

        if (!Application.isMacOSX()) {
            mainWindow.getJMenuBar().setEnabled(false);
        }

        // Position 0 puts the pane at the front of its layer.
        MainWindow.dndLayeredPane.add(this, PSEUDO_GLASS_PANE_LAYERED_PANE_INDEX, 0);

        calendarPagePane.setGlassPaneMode(true);

        setVisible(true);

     }

    @Override
    public void close() {
        calendarPagePane.setGlassPaneMode(false);
        setVisible(false);
        // Clearing the form here makes the mouse handler ignore presses that arrive after closing.
        form = null;
        removeAll();

        MainWindow.dndLayeredPane.remove(this);

        if (!Application.isMacOSX()) {
            mainWindow.getJMenuBar().setEnabled(true);
        }
    }


    public class DayEventEditorChangedEvent {
        private Calendar day;
        private CalendarProject calendarProject;

        DayEventEditorChangedEvent(Calendar day, CalendarProject calendarProject) {
            this.day = day;
            this.calendarProject = calendarProject;
        }

        public CalendarProject getCalendarProject() {
            return calendarProject;
        }

        public Calendar getDay() {
            return day;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (painting) return;
        painting = true;
        getRootPane();
        Graphics2D g2d = (Graphics2D) g.create();
        // Paints 50% black over the whole pane on a copy of the Graphics, so the composite does
        // not carry into super.paintComponent.
        AlphaComposite alpha = AlphaComposite.SrcOver.derive(0.5f);
        g2d.setComposite(alpha);
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        g2d.dispose();
        super.paintComponent(g);// let super handle its repaint
        painting = false;

    }

}

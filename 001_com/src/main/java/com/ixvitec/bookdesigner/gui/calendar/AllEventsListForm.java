/*
 * Builds a side panel once in the constructor, then init fills it from a CalendarProject and can
 * be called again on the same form, since it first empties the rows panel. init filters the
 * project's user events, orders them by the Event type's own ordering, and asks createRow for one
 * row per event: a thumbnail of the day's photo from the proxy folder, then the date, name and an
 * optional birthday line. A click on a row passes that event's day to
 * CalendarPageView.onUserEventViewClicked. eventsPanel is the state shared between init and the
 * constructor's layout.
 */
package com.ixvitec.bookdesigner.gui.calendar;

import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.ImageManager;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 * Side list of all the user events of a calendar, sorted by date, with the day's photo when there
 * is one. Clicking an event opens the day-event editor of its day. CalendarPageView builds a new
 * form on every page change.
 */
public class AllEventsListForm {
    private static Logger logger = Log.getLogger();
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");
    /**
     * Side in pixels of the square box each thumbnail is scaled to fit, keeping its aspect ratio.
     */
    private static final int PHOTO_SIZE = 40;

    private JPanel mainPanel;
    /**
     * Holds one row per listed event, or the single "empty" label; only init changes its children.
     */
    private JPanel eventsPanel;

    public AllEventsListForm() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);

        JLabel titleLabel = new JLabel(BUNDLE.getString("calendar_all_events_title"));
        titleLabel.setFont(FontBook.getFont("Liberation Sans", 16));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        eventsPanel = new JPanel();
        eventsPanel.setLayout(new BoxLayout(eventsPanel, BoxLayout.Y_AXIS));
        eventsPanel.setBackground(Color.WHITE);
        // The rows panel sits at NORTH of a BorderLayout holder, so it gets its preferred height
        // and the rows stay packed at the top instead of stretching to fill a tall viewport when
        // there are few events.
        JPanel eventsHolder = new JPanel(new BorderLayout());
        eventsHolder.setBackground(Color.WHITE);
        eventsHolder.add(eventsPanel, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(eventsHolder);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Scrolls 16 pixels per wheel or arrow step instead of the scroll bar's much smaller
        // default.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * Fills the list. Events without a name (the empty rows the day editor creates) are left out.
     */
    public void init(CalendarProject calendarProject, final CalendarPageView calendarPageView, File projectPhotoProxyFolder) {
        // Clearing first lets init be called again without doubling the rows.
        eventsPanel.removeAll();

        List<CalendarProject.Event> events = new ArrayList<CalendarProject.Event>();
        for (CalendarProject.Event event : calendarProject.user_event_list) {
            // The name is trimmed only for this test; a blank or whitespace-only name drops the
            // event, and the untrimmed name is what the row shows.
            if (event.selected && event.date != null && event.display_name != null && !event.display_name.trim().isEmpty()) {
                events.add(event);
            }
        }
        // Relies on CalendarProject.Event being Comparable; the order is whatever its compareTo
        // defines.
        Collections.sort(events);

        if (events.isEmpty()) {
            JLabel emptyLabel = new JLabel(BUNDLE.getString("calendar_all_events_empty"));
            emptyLabel.setForeground(Color.GRAY);
            emptyLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            eventsPanel.add(emptyLabel);
        }

        for (final CalendarProject.Event event : events) {
            final Calendar day = event.getDate();
            // An event whose date string yields no Calendar gets no row; it was still counted
            // above, so the empty label is not shown for it.
            if (day == null) {
                continue;
            }
            JPanel row = createRow(calendarProject, event, day, projectPhotoProxyFolder);
            row.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A fresh Calendar each time: the editor may keep and change it.
                    calendarPageView.onUserEventViewClicked(event.getDate());
                }
            });
            eventsPanel.add(row);
        }
        // The children changed after the panel may already be on screen; without revalidate and
        // repaint the old rows stay until some other layout happens.
        mainPanel.revalidate();
        mainPanel.repaint();
    }

    private JPanel createRow(CalendarProject calendarProject, CalendarProject.Event event, Calendar day, File projectPhotoProxyFolder) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setBackground(Color.WHITE);
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(230, 230, 230)),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel photoLabel = new JLabel();
        // The preferred size is set even when no photo is found, so names line up whether or not a
        // row has a thumbnail.
        photoLabel.setPreferredSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
        String photoFilename = calendarProject.getPhotoFilenameForDate(day);
        if (photoFilename != null && projectPhotoProxyFolder != null) {
            try {
                BufferedImage image = ImageManager.getSmallImage(new File(projectPhotoProxyFolder, photoFilename));
                if (image != null) {
                    // The smaller ratio makes the longer side exactly fit: a 200x100 image gives
                    // scale min(0.2, 0.4) = 0.2 and a 40x20 thumbnail.
                    double scale = Math.min((double) PHOTO_SIZE / image.getWidth(), (double) PHOTO_SIZE / image.getHeight());
                    // Math.max keeps each side at least 1 pixel: a 4000x10 image scales to a
                    // height of 0.1, which would truncate to 0, a size getScaledInstance does not
                    // accept.
                    photoLabel.setIcon(new ImageIcon(image.getScaledInstance(
                            Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), Image.SCALE_SMOOTH)));
                }
            } catch (Exception e) {
                // Any failure only costs this row its thumbnail; the rest of the list is still
                // built.
                logger.error("Cannot load the photo of " + event.date + ": " + photoFilename, e);
            }
        }
        row.add(photoLabel, BorderLayout.WEST);

        JPanel textPanel = new JPanel();
        textPanel.setOpaque(false);
        textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
        JLabel dateLabel = new JLabel(CalendarProject.getYearMonthAndDayDatePrettyString(day));
        dateLabel.setFont(FontBook.getFont("Liberation Sans", 11));
        dateLabel.setForeground(Color.GRAY);
        textPanel.add(dateLabel);
        JLabel nameLabel = new JLabel(event.display_name);
        nameLabel.setFont(FontBook.getFont("Liberation Sans", 14).deriveFont(Font.BOLD));
        textPanel.add(nameLabel);
        if (event.isBirthday()) {
            String birthday = BUNDLE.getString("calendar_all_events_birthday");
            if (event.relationship != null && !event.relationship.isEmpty()) {
                // The relationship is appended in brackets after the localised birthday text, only
                // when it is not empty.
                birthday += " (" + event.relationship + ")";
            }
            JLabel birthdayLabel = new JLabel(birthday);
            birthdayLabel.setFont(FontBook.getFont("Liberation Sans", 11));
            textPanel.add(birthdayLabel);
        }
        textPanel.add(Box.createVerticalGlue());
        row.add(textPanel, BorderLayout.CENTER);

        // Unbounded width lets BoxLayout stretch each row across the panel, while capping the
        // height at the preferred height keeps rows from growing taller.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
        return row;
    }
}

package com.ixvitec.bookdesigner.gui.calendar.DayEventEditor;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.calendar.CalendarRenderer;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.gui.DTPhoto;
import com.ixvitec.bookdesigner.gui.DTPhotoTransferable;
import com.ixvitec.bookdesigner.gui.calendar.CalendarPagePane;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.swing.FlatButtonUI;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

public class DayEventEditorForm {

    public DayEventEditorForm() {
        super();
        $$$setupUI$$$();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // FIELDS...

    private static final Logger logger = Log.getLogger();

    ////////////////////////////////////////////////////////////////////////////////////////////
    // GUI COMPONENTS...

    private JPanel mainPanel;

    private JLabel titleLabel;

    private JButton okButton;
    private JButton cancelButton;

    private JPanel publicEventsPanel;
    private JPanel userEventsPanel;
    private JPanel photoPanelContainer;
    private JButton removePhotoButton;
    private JPanel photoPanelParent;

    ////////////////////////////////////////////////////////////////////////////////////////////
    // OTHERS...

    private JPanel buttonsPanel;
    private JScrollPane publicEventsScrollPane;
    private JPanel userEventsContainer;
    private JScrollPane userEventsScrollPane;

    private DayEventEditorGlassPane dayEventEditorGlassPane;

    private CalendarProject calendarProject;

    private Calendar day;

    private Dimension calendarSize;

    private File projectPhotoProxyFolder;


    //////////////////////////////////////////////////////////////////////////////////////////////
    // INIT...

    public void init(final DayEventEditorGlassPane dayEventEditorGlassPane, final CalendarProject calendarProject, final Calendar day, final Dimension calendarSize, File projectPhotoProxyFolder) {

        this.dayEventEditorGlassPane = dayEventEditorGlassPane;
        this.calendarProject = calendarProject;
        this.day = day;
        this.calendarSize = calendarSize;
        this.projectPhotoProxyFolder = projectPhotoProxyFolder;

        Font font = FontBook.getFont("Liberation Sans", 14);
        okButton.setUI(new FlatButtonUI(new Color(150, 137, 121), new Color(114, 100, 86), new Color(196, 183, 161), font, Color.WHITE));
        cancelButton.setUI(new FlatButtonUI(new Color(150, 137, 121), new Color(114, 100, 86), new Color(196, 183, 161), font, Color.WHITE));
        removePhotoButton.setUI(new FlatButtonUI(new Color(237, 237, 237), new Color(205, 205, 205), new Color(240, 240, 240)));
        removePhotoButton.setBorder(BorderFactory.createLineBorder(new Color(217, 215, 214)));

        removePhotoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRemovePhoto();
            }
        });
        
        buttonsPanel.setVisible(true);

        // Update title...
        String title;
        if (Application.isLanguageFrench()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
            title = dateFormat.format(day.getTime());
        } else {
            String year = new SimpleDateFormat("yyyy").format(day.getTime());
            String month = new SimpleDateFormat("MMMM").format(day.getTime());
            String dayOfTheMonth = new SimpleDateFormat("d").format(day.getTime());
            title = month + " " + dayOfTheMonth + ", " + year;
        }
        titleLabel.setText(title);

        // Create user event list...
        userEventsContainer.setBorder(BorderFactory.createEmptyBorder());
        refreshUserEventList();

        // Create public event list...
        publicEventsScrollPane.setBorder(BorderFactory.createEmptyBorder());
        publicEventsScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        publicEventsScrollPane.setPreferredSize(new Dimension(250, 100));

        publicEventsPanel.setLayout(new BoxLayout(publicEventsPanel, BoxLayout.Y_AXIS));
        publicEventsPanel.setPreferredSize(new Dimension(250, 10));

        // Filter public event for this day only...
        publicEventCheckBoxMap = new HashMap<JCheckBox, CalendarProject.Event>();
        Collection publicEvents = filterPublicEvents();
        for (Object o : publicEvents)
        {
            final CalendarProject.Event event = (CalendarProject.Event) o;
            final JCheckBox jCheckBox = new JCheckBox(event.display_name, event.selected);
            jCheckBox.setMinimumSize(new Dimension(250, jCheckBox.getPreferredSize().height));
            jCheckBox.setPreferredSize(new Dimension(250, jCheckBox.getPreferredSize().height));
            jCheckBox.setMaximumSize(new Dimension(250, jCheckBox.getPreferredSize().height));
            publicEventsPanel.add(jCheckBox);
            publicEventCheckBoxMap.put(jCheckBox, event);
            jCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    final JCheckBox checkbox = (JCheckBox) e.getSource();
                    final CalendarProject.Event event = publicEventCheckBoxMap.get(checkbox);
                    event.selected = checkbox.isSelected();
                    mainPanel.repaint();
                }
            });
        }

        // Create calendar panel...
        final CalendarCellJPanel calendarCellJPanel = new CalendarCellJPanel();
        Dimension mainSize = mainPanel.getPreferredSize();
        int columnWidth = (int) (mainSize.getWidth() * .5);
        int cellWidth = (int) (mainSize.getWidth() * .3);
        int cellHeight = (int) (mainSize.getHeight() / 2d);
        calendarCellJPanel.setPreferredSize(new Dimension(cellWidth, cellHeight));
        photoPanelContainer.add(calendarCellJPanel);
        photoPanelContainer.setSize(calendarCellJPanel.getSize());
        photoPanelContainer.setTransferHandler(new DayEventEditorhotoTransferHandler());

        mainPanel.revalidate();

        // Set button listeners...
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onOk();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        EventBusService.instance().subscribe(this);
    }

    @EventHandler
    public void handleEventModifiedBusEvent(final UserEventListItem.EventModifiedBusEvent e) {
        mainPanel.repaint();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE CLASSES...

    private class CalendarCellJPanel extends JPanel {

        private final JLabel dropPhotoHereLabel = new JLabel(Application.isLanguageFrench() ? "<html><h2>Glisser une photo ici</h2></html>" : "<html><h1>Drop photo here</h1></html>");

        public CalendarCellJPanel() {
            dropPhotoHereLabel.setHorizontalAlignment(SwingConstants.CENTER);
            dropPhotoHereLabel.setVerticalTextPosition(SwingConstants.CENTER);
            dropPhotoHereLabel.setForeground(Color.LIGHT_GRAY);
            dropPhotoHereLabel.setVisible(false);
            setLayout(new GridBagLayout());
            add(dropPhotoHereLabel);
        }

        @Override
        public Dimension getPreferredSize() {
            final Dimension defaultSize = super.getPreferredSize();
            double ratio = 1;
            final int month = day.get(Calendar.MONTH);
            double base_width_in_points = calendarProject.layout.getWidth_in_points(month) * ratio;
            double base_height_in_points = calendarProject.layout.getHeight_in_points(month) * ratio;
            final Rectangle2D cellDimension = CalendarRenderer.getCellDimension(day, base_width_in_points, base_height_in_points);
            double x = 0;
            double y = 0;
            final double scaleX = cellDimension.getWidth();
            final double scaleY = cellDimension.getHeight();
            final Rectangle2D fitted = Geometry.fitRectangleKeepRatio(new Rectangle((int) x, (int) y, (int) scaleX, (int) scaleY), new Rectangle(0, 0, (int) defaultSize.getWidth(), (int) defaultSize.getHeight()));
            return new Dimension((int) fitted.getWidth(), (int) fitted.getHeight());
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            final Dimension size = getSize();

            // Clear background...
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size.width, size.height);

            // Render calendar cell...
            final CalendarRenderer calendarRenderer = new CalendarRenderer(calendarProject, projectPhotoProxyFolder);
            final BufferedImage bufferedImage = calendarRenderer.renderMonthDayCell(day, 1, (int) size.getWidth(), (int) size.getHeight(), false, true);
            g.drawImage(bufferedImage, 0, 0, null);

            final boolean hasPhoto = calendarProject.getPhotoFilenameForDate(day) != null;
            dropPhotoHereLabel.setVisible(!hasPhoto);
            removePhotoButton.setVisible(hasPhoto);
        }
    }

    private void onOk() {
        if (dayEventEditorGlassPane != null) {
            dayEventEditorGlassPane.onApply();
        }
    }

    private void onCancel() {
        if (dayEventEditorGlassPane != null) {
            dayEventEditorGlassPane.onCancel();
        }
    }

    private void refreshUserEventList() {

        userEventsPanel.removeAll();
        UserEventListItem firstEvent = null;

        // Create and add 3 user events, if there are not enough...
        calendarProject.createUserEventsUpTo(day, 3);

        // Add user events...
        userEventsScrollPane.setMinimumSize(new Dimension(300, 10));
        userEventsScrollPane.setMaximumSize(new Dimension(300, 1000));
        userEventsPanel.setLayout(new BoxLayout(userEventsPanel, BoxLayout.Y_AXIS));
        int eventIndex = 1;
        final List<CalendarProject.Event> userEventsForDate = calendarProject.getUserEventsForDate(day);
        for (CalendarProject.Event event : userEventsForDate) {
            final UserEventListItem item = new UserEventListItem();
            if (firstEvent == null) {
                firstEvent = item;
            }
            item.init(event, eventIndex++);
            userEventsPanel.add(item.getMainPanel());
        }
        if (firstEvent != null) {
            final UserEventListItem finalFirstEvent = firstEvent;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    finalFirstEvent.setFocus();
                }
            });
        }

        mainPanel.revalidate();
    }

    private void onRemovePhoto() {
        calendarProject.removePhotoFromDate(day);
        mainPanel.repaint();
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    public CalendarProject getCalendarProject() {
        return calendarProject;
    }

    public Calendar getDay() {
        return day;
    }

    private Collection filterPublicEvents()
    {
        return CollectionUtils.select(calendarProject.public_event_list, new Predicate() {
            public boolean evaluate(Object object) {
                final CalendarProject.Event event = (CalendarProject.Event)object;
                return event.getDate().compareTo(day) == 0;
            }
        });
    }


    private HashMap<JCheckBox, CalendarProject.Event> publicEventCheckBoxMap;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // DND...

    private class DayEventEditorhotoTransferHandler extends TransferHandler {
        @Override
        public boolean importData(TransferSupport info) {
            if (!info.isDataFlavorSupported(DTPhotoTransferable.pinpImageFlavor)) {
                return false;
            }
            try {
                Transferable t = info.getTransferable();
                DTPhoto dndOrigin = (DTPhoto) t.getTransferData(DTPhotoTransferable.pinpImageFlavor);
                // Update page...
                final String photoFilename = dndOrigin.getFile().getName();
                calendarProject.setPhotoFilenameForDate(day, photoFilename);
            } catch (UnsupportedFlavorException ufe) {
                logger.error("importData: unsupported data flavor", ufe);
                return false;
            } catch (Exception e) {
                logger.error("importData: exception", e);
                return false;
            } finally {
                // Stop DND operation...
                SystemCommandFactory.execute(EnumSystemCommand.STOP_DND, null);
            }

            return true;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor flavors[]) {

            if (comp instanceof CalendarPagePane) {
                final Page page = ((CalendarPagePane) comp).getPage();
                if (page == null) {
                    // Invalid page...
                    return false;
                }
            }

            // Check for photo flavor
            for (int i = 0, n = flavors.length; i < n; i++) {
                if (DTPhotoTransferable.pinpImageFlavor.equals(flavors[i])) {
                    comp.repaint();
                    return true;
                }
            }
            return false;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Methods of IntelliJ IDEA generated code...

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(15, 15, 15, 15), -1, -1, false, false));
        mainPanel.setBackground(new Color(-1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(6, 1, new Insets(10, 10, 0, 10), -1, -1, false, false));
        panel1.setOpaque(false);
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        photoPanelParent = new JPanel();
        photoPanelParent.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        photoPanelParent.setBackground(new Color(-1));
        panel1.add(photoPanelParent, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer1 = new Spacer();
        photoPanelParent.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer2 = new Spacer();
        photoPanelParent.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        photoPanelContainer = new JPanel();
        photoPanelContainer.setLayout(new BorderLayout(0, 0));
        photoPanelContainer.setBackground(new Color(-1));
        photoPanelParent.add(photoPanelContainer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        photoPanelContainer.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-16777216)), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final Spacer spacer3 = new Spacer();
        panel1.add(spacer3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        removePhotoButton = new JButton();
        this.$$$loadButtonText$$$(removePhotoButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("calendar_event_remove_picture"));
        panel1.add(removePhotoButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 5, 0), -1, -1, false, false));
        buttonsPanel.setBackground(new Color(-1));
        panel1.add(buttonsPanel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        okButton = new JButton();
        this.$$$loadButtonText$$$(okButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_apply"));
        buttonsPanel.add(okButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        cancelButton = new JButton();
        this.$$$loadButtonText$$$(cancelButton, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("border_cancel"));
        buttonsPanel.add(cancelButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer4 = new Spacer();
        buttonsPanel.add(spacer4, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer5 = new Spacer();
        buttonsPanel.add(spacer5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        publicEventsScrollPane = new JScrollPane();
        publicEventsScrollPane.setOpaque(false);
        panel1.add(publicEventsScrollPane, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        publicEventsPanel = new JPanel();
        publicEventsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        publicEventsPanel.setBackground(new Color(-1));
        publicEventsPanel.setForeground(new Color(-1));
        publicEventsScrollPane.setViewportView(publicEventsPanel);
        final Spacer spacer6 = new Spacer();
        panel1.add(spacer6, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        userEventsContainer = new JPanel();
        userEventsContainer.setLayout(new GridLayoutManager(3, 1, new Insets(5, 0, 0, 0), -1, -1, false, false));
        userEventsContainer.setBackground(new Color(-1));
        userEventsContainer.setVisible(true);
        mainPanel.add(userEventsContainer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer7 = new Spacer();
        userEventsContainer.add(spacer7, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        titleLabel = new JLabel();
        Font titleLabelFont = this.$$$getFont$$$(null, -1, 18, titleLabel.getFont());
        if (titleLabelFont != null) titleLabel.setFont(titleLabelFont);
        titleLabel.setForeground(new Color(-6911623));
        titleLabel.setText("Label");
        userEventsContainer.add(titleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 4, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        userEventsScrollPane = new JScrollPane();
        userEventsContainer.add(userEventsScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        userEventsPanel = new JPanel();
        userEventsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        userEventsPanel.setBackground(new Color(-1));
        userEventsScrollPane.setViewportView(userEventsPanel);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

}

/*
 * Builds a modal dialog that lists the catalogue's calendar templates, a project name and a start
 * month, and turns a Create click into a new calendar project. The constructor lays out the
 * widgets, fills the thumbnail model from RemoteCalendarsList.instance() and subscribes to the
 * event bus, so each catalogue update published later rebuilds the list through
 * fillThumbnailListModel. onCreate checks the inputs on the event dispatch thread and closes the
 * dialog. It then downloads the template on an application pool thread, driving the shared
 * progress bar, and hands the result back to the event dispatch thread. dispose unsubscribes from
 * the bus, so it must run for the dialog to stop receiving updates.
 */
package com.ixvitec.bookdesigner.calendar;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnail;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailListModel;
import com.ixvitec.bookdesigner.gui.thumbnails.DownloadableThumbnailsList;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.ProjectManager;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.eventbus.EventBusService;
import com.ixvitec.eventbus.EventHandler;
import com.ixvitec.util.Log;
import com.ixvitec.util.ProgressInfo;
import com.ixvitec.util.ProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.log4j.Logger;

/**
 * New calendar dialog: the calendar templates of the catalogue (RemoteCalendarsList) as
 * thumbnails, the project name and the first month. Create downloads the chosen template with the
 * main window's progress bar, then MainWindow.newCalendarProject makes and opens the project.
 */
public class NewCalendarDialog extends JDialog {

    private static final Logger logger = Log.getLogger();
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

    /**
     * Cell size of each template thumbnail, passed to the list when it is built.
     */
    public static final int THUMBNAIL_WIDTH = 220;
    public static final int THUMBNAIL_HEIGHT = 190;

    private final MainWindow mainWindow;
    private final DownloadableThumbnailListModel thumbnailListModel = new DownloadableThumbnailListModel();
    private final DownloadableThumbnailsList thumbnailsList;
    private final JLabel noTemplateLabel = new JLabel(BUNDLE.getString("new_calendar_dialog_no_template"));
    private final JTextField nameField = new JTextField(20);
    /**
     * Keeps the first twelve month names of the default locale, so the selected index, 0 to 11, is
     * the month value GregorianCalendar takes in onCreate.
     */
    private final JComboBox<String> monthCombo = new JComboBox<String>(Arrays.copyOf(new DateFormatSymbols().getMonths(), 12));
    private final JSpinner yearSpinner;
    private final JButton createButton = new JButton(BUNDLE.getString("new_calendar_dialog_create_button"));

    public NewCalendarDialog(MainWindow owner) {
        super(owner, BUNDLE.getString("new_calendar_dialog_title"));
        this.mainWindow = owner;
        // Application modal: the main window takes no input until the dialog is disposed.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        JPanel contentPane = new JPanel(new BorderLayout());
        setContentPane(contentPane);

        JLabel label = new JLabel(BUNDLE.getString("new_calendar_dialog_section_label"));
        label.setBorder(new CompoundBorder(new EmptyBorder(20, 0, 10, 0), new MatteBorder(0, 0, 1, 0, Application.COLOR_SELECTION_HIGHLIGHTS)));
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 16f));
        label.setForeground(Application.COLOR_SELECTION_HIGHLIGHTS);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        contentPane.add(label, BorderLayout.NORTH);

        thumbnailsList = new DownloadableThumbnailsList(thumbnailListModel, new Dimension(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT), null);
        // Single selection lets onCreate read exactly one chosen template.
        thumbnailsList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel listSection = new JPanel(new BorderLayout());
        listSection.setBackground(Color.WHITE);
        listSection.add(noTemplateLabel, BorderLayout.NORTH);
        listSection.add(thumbnailsList, BorderLayout.CENTER);
        noTemplateLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noTemplateLabel.setBorder(new EmptyBorder(20, 0, 20, 0));
        JScrollPane scrollPane = new JScrollPane(listSection);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(15);
        contentPane.add(scrollPane, BorderLayout.CENTER);
        // Runs before the bus subscription below, so the list shows whatever the catalogue already
        // holds. The listener field it hands to each thumbnail is already set, since field
        // initializers run before the constructor body.
        fillThumbnailListModel();

        // The calendar made this year is usually for next year: January of next year is proposed.
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // If the clock reads year Y, the spinner starts at Y+1 and allows Y-1 through Y+11 in
        // steps of one.
        yearSpinner = new JSpinner(new SpinnerNumberModel(nextYear, nextYear - 2, nextYear + 10, 1));
        // The "#" pattern drops the grouping separator, so a year shows as plain digits.
        yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "#"));
        // Computed once when the dialog opens; a project made elsewhere in the meantime is caught
        // by the existence check in onCreate.
        nameField.setText(getDefaultProjectName());

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 10));
        // The bundle text may carry '&' characters, which are removed before it is shown in this
        // plain label.
        fields.add(new JLabel(BUNDLE.getString("Start_project_name").replace("&", "")));
        fields.add(nameField);
        fields.add(new JLabel(BUNDLE.getString("new_calendar_dialog_start_month")));
        fields.add(monthCombo);
        fields.add(yearSpinner);

        JButton cancelButton = new JButton(BUNDLE.getString("new_calendar_dialog_cancel_button"));
        Box buttons = Box.createHorizontalBox();
        buttons.add(Box.createHorizontalGlue());
        buttons.add(createButton);
        buttons.add(Box.createHorizontalStrut(10));
        buttons.add(cancelButton);
        buttons.add(Box.createHorizontalGlue());
        buttons.setBorder(new EmptyBorder(0, 0, 10, 0));

        JPanel south = new JPanel(new BorderLayout());
        south.add(fields, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        contentPane.add(south, BorderLayout.SOUTH);

        createButton.addActionListener((ActionEvent e) -> onCreate());
        cancelButton.addActionListener((ActionEvent e) -> dispose());
        // Enter in any field presses Create.
        getRootPane().setDefaultButton(createButton);
        // Escape, like Cancel, goes through dispose, so the bus subscription is dropped.
        contentPane.registerKeyboardAction((ActionEvent e) -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        setMinimumSize(new Dimension(760, 520));
        setPreferredSize(new Dimension(760, 520));

        // the catalogue may still be downloading: the list follows it
        EventBusService.instance().subscribe(this);
    }

    /**
     * Called by the event bus whenever a RemoteCalendarsList is published. The argument is not
     * read; the list is rebuilt from RemoteCalendarsList.instance().
     */
    @EventHandler
    public void handleRemoteCalendarsListUpdated(RemoteCalendarsList remoteCalendarsList) {
        fillThumbnailListModel();
    }

    /**
     * Given to every thumbnail. When one reports a new image, the repaint is queued on the event
     * dispatch thread, whichever thread reported it.
     */
    private final DownloadableThumbnail.Notifications listener = new DownloadableThumbnail.Notifications() {
        public void imageChanged() {
            SwingUtilities.invokeLater(thumbnailsList::repaint);
        }
    };

    private void fillThumbnailListModel() {
        // Rebuilt from scratch each time, so thumbnails from an earlier catalogue do not linger.
        thumbnailListModel.removeAll();
        RemoteCalendarsList remoteCalendarsList = RemoteCalendarsList.instance();
        // A catalogue not loaded yet, or loaded without a list, leaves the model empty, and the
        // no-template label is then shown.
        if (remoteCalendarsList != null && remoteCalendarsList.getList() != null) {
            for (RemoteCalendarsList.RemoteCalendarInfo info : remoteCalendarsList.getList()) {
                thumbnailListModel.addThumbnail(new RemoteCalendarDownloadableThumbnail(info, listener));
            }
        }
        noTemplateLabel.setVisible(thumbnailListModel.getSize() == 0);
        // The first template is picked only when no row is selected, so a refresh does not replace
        // a selection the list still holds.
        if (thumbnailListModel.getSize() > 0 && thumbnailsList.getSelectedIndex() < 0) {
            thumbnailsList.setSelectedIndex(0);
        }
        // The row count may have changed, so layout is redone before painting.
        thumbnailsList.revalidate();
        thumbnailsList.repaint();
    }

    /**
     * "Calendar" followed by the first number that no project uses yet.
     */
    private static String getDefaultProjectName() {
        String defaultName = Resource.BUNDLE.getString(Resource.START_DIALOG_DEFAULT_CALENDAR_PROJECT_NAME);
        int id = 1;
        // Counts up from 1 until a name is free: with defaultName+1 and defaultName+2 taken, the
        // loop stops at id 3.
        while (ProjectManager.isProjectExist(defaultName + id)) {
            id++;
        }
        return defaultName + id;
    }

    private void onCreate() {
        // The checks run in order and only the first problem found is shown. The dialog stays open
        // so the user can correct it.
        final String projectName = nameField.getText().trim();
        String problem = null;
        if (projectName.isEmpty()) {
            problem = Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME_EMPTY);
        } else if (!ProjectManager.isValidFolderName(projectName)) {
            problem = Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME);
        } else if (ProjectManager.isProjectExist(projectName)) {
            problem = Resource.BUNDLE.getString(Resource.START_INVALID_PROJECT_NAME_EXISTS);
        } else if (!(thumbnailsList.getSelectedValue() instanceof RemoteCalendarDownloadableThumbnail)) {
            problem = BUNDLE.getString("new_calendar_dialog_choose_template");
        }
        if (problem != null) {
            JOptionPane.showMessageDialog(this, problem);
            return;
        }
        final RemoteCalendarsList.RemoteCalendarInfo info = ((RemoteCalendarDownloadableThumbnail) thumbnailsList.getSelectedValue()).getInfo();
        // The spinner model was built from ints, so its value is an Integer. The combo index and
        // day 1 give the first day of the chosen month: index 0 with year Y+1 gives January 1 of
        // Y+1.
        final Calendar startMonth = new GregorianCalendar((Integer) yearSpinner.getValue(), monthCombo.getSelectedIndex(), 1);
        // The dialog closes before the download starts; everything the background task needs is
        // already held in final locals.
        dispose();

        logger.info("New calendar <" + projectName + "> from template " + info.getCalendar_project_zip_file_name() + ", starting "
                + CalendarProject.getYearMonthDayDateString(startMonth));
        // Declared size of the template zip, used as the progress bar maximum for every counter
        // update.
        final int bytesTotal = info.getCalendar_project_zip_size_bytes();
        // The download runs on a pool thread so the event dispatch thread stays free to paint the
        // progress bar.
        Application.threadPool().submit(new Runnable() {
            @Override
            public void run() {
                Utilities.prepareProgressBar(Application.getProgressDownloadingImage(), 0, Color.white);
                // The bar is shown at zero before any bytes arrive.
                Utilities.showProgressBar(0);
                boolean success = RemoteCalendarsList.downloadCalendar(info, new ProgressMonitor() {
                    @Override
                    public void setProgressInfo(ProgressInfo pi) throws InterruptedException {
                        Utilities.updateProgressBar(pi.getCurrentProgressCounter(), bytesTotal);
                    }
                });
                // Hidden whether the download succeeded or failed.
                Utilities.hideProgressBar();
                // Resolved even on failure, but used only when success is true.
                final File templateZip = RemoteCalendarsList.getLocaleTemplateZipFile(info);
                // Project creation and the failure message touch Swing, so they are queued on the
                // event dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            mainWindow.newCalendarProject(projectName, templateZip, startMonth);
                        } else {
                            JOptionPane.showMessageDialog(mainWindow, BUNDLE.getString("new_calendar_retry_internet_connection_failure"), "",
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancel, Escape and Create all end here, so each of them removes the dialog from the event
     * bus before the window is released.
     */
    @Override
    public void dispose() {
        EventBusService.instance().unsubscribe(this);
        super.dispose();
    }
}

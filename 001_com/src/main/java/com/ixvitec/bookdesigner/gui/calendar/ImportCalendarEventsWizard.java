/*
 * Runs a two-step wizard whose steps share the outer fields sourceCalendarProject and
 * sourcePhotoProxyDir. Step 1 lists the other calendar projects, and its onApply parses the chosen
 * project's calendar JSON into those fields. Step 2's init then reads them to list the days that
 * have named events or photos, so it depends on step 1 having applied successfully. Step 2's
 * onApply turns the selected days back into Calendars and runs the IMPORT_CALENDAR_EVENTS command
 * synchronously, with a ProgressBarMonitor feeding the step's progress bar. Both steps drive the
 * parent Wizard's Next and Finish buttons from their selection listeners and init methods.
 */
package com.ixvitec.bookdesigner.gui.calendar;

import com.ixvitec.bookdesigner.calendar.CalendarProject;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.util.Log;
import com.ixvitec.util.ProgressBarMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Imports the user events and day photos of another calendar project into the open one: choose the
 * source calendar, then its days, then IMPORT_CALENDAR_EVENTS runs on Finish.
 */
public class ImportCalendarEventsWizard extends Wizard {
    private static Logger logger = Log.getLogger();
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform");

    /**
     * Used only to know the open project's name, so that project is left out of step 1's list.
     */
    private final MainWindow mainWindow;
    private final ChooseCalendarStep chooseCalendarStep;
    private final ChooseDatesStep chooseDatesStep;

    /**
     * The calendar read from the chosen project, and that project's photo proxy folder.
     */
    private CalendarProject sourceCalendarProject;
    /**
     * Set in the same try block as sourceCalendarProject; when reading fails it may keep an
     * earlier value, so it is only meaningful while sourceCalendarProject is non-null.
     */
    private File sourcePhotoProxyDir;

    public ImportCalendarEventsWizard(MainWindow mainWindow) {
        super(mainWindow);
        this.mainWindow = mainWindow;

        setMinimumSize(new Dimension(500, 400));
        setPreferredSize(new Dimension(500, 400));

        chooseCalendarStep = new ChooseCalendarStep();
        chooseDatesStep = new ChooseDatesStep();
        // The order of addWizardPage is the step order, which matters: the dates step reads what
        // the calendar step loaded.
        addWizardPage(chooseCalendarStep);
        addWizardPage(chooseDatesStep);
    }

    @Override
    protected String getWizardTitle() {
        return BUNDLE.getString("calendar_import_events_title");
    }

    /**
     * Step 1: the other calendar projects.
     */
    private class ChooseCalendarStep implements IWizardStep {
        private final JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        private final JList<String> projectsList = new JList<String>();
        private final JLabel messageLabel = new JLabel(" ");
        /**
         * Set through setParentWizard; the selection listener and init both call it, so it must be
         * set before either runs.
         */
        private Wizard parentWizard;

        ChooseCalendarStep() {
            projectsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            projectsList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Next is enabled only while a project is selected; this also fires for the
                    // selection changes init makes.
                    parentWizard.enableNext(projectsList.getSelectedValue() != null);
                }
            });
            messageLabel.setForeground(Color.RED);
            mainPanel.add(new JScrollPane(projectsList), BorderLayout.CENTER);
            mainPanel.add(messageLabel, BorderLayout.SOUTH);
        }

        public void setParentWizard(Wizard wizard) {
            parentWizard = wizard;
        }

        public JPanel getMainPanel() {
            return mainPanel;
        }

        public String getTitle() {
            return BUNDLE.getString("calendar_import_events_choose_calendar_title");
        }

        public String getDescription() {
            return BUNDLE.getString("calendar_import_events_choose_calendar_description");
        }

        public void init() {
            String currentProjectName = mainWindow.getProjectName();
            List<String> names = new ArrayList<String>();
            for (String name : CalendarProject.getExistingCalendarProjectList()) {
                if (!name.equals(currentProjectName)) {
                    names.add(name);
                }
            }
            String selected = projectsList.getSelectedValue();
            projectsList.setListData(names.toArray(new String[names.size()]));
            // Restores the earlier choice when the user comes back to this step; setListData has
            // cleared the selection, so a name that is no longer listed leaves nothing selected
            // and Next disabled.
            projectsList.setSelectedValue(selected, true);
            messageLabel.setText(names.isEmpty() ? BUNDLE.getString("calendar_import_events_no_calendar") : " ");
            parentWizard.setNextVisible(true);
            parentWizard.enableNext(projectsList.getSelectedValue() != null);
            // Finish is hidden here because nothing can be imported before days are chosen in step
            // 2.
            parentWizard.setFinishVisible(false);
            parentWizard.setNextAsDefaultButton();
        }

        public void dispose() {
        }

        /**
         * Reads the chosen project's calendar file. The import then works on this copy.
         */
        public boolean onApply() {
            String projectName = projectsList.getSelectedValue();
            if (projectName == null) {
                return false;
            }
            try {
                // Reads the whole project calendar file as UTF-8 text and parses it into a
                // separate CalendarProject, so the source project's own file is only read.
                String json = FileUtils.readFileToString(new File(Utilities.getCalendarProjectFile(projectName)), "UTF-8");
                sourceCalendarProject = CalendarProject.createFromJson(json, null);
                sourcePhotoProxyDir = new File(Utilities.getProjectProxyDir(projectName));
            } catch (Exception e) {
                logger.error("Error reading the calendar of project " + projectName, e);
                sourceCalendarProject = null;
            }
            if (sourceCalendarProject == null) {
                JOptionPane.showMessageDialog(ImportCalendarEventsWizard.this,
                        String.format(BUNDLE.getString("calendar_import_events_load_error"), projectName), null, JOptionPane.WARNING_MESSAGE);
                return false;
            }
            return true;
        }
    }

    /**
     * Step 2: the source days that have named events or a photo, all chosen at first.
     */
    private class ChooseDatesStep implements IWizardStep {
        private final JPanel mainPanel = new JPanel(new BorderLayout(0, 5));
        private final JList<String> datesList = new JList<String>();
        private final JLabel messageLabel = new JLabel(" ");
        private final JProgressBar progressBar = new JProgressBar();
        /**
         * Parallel to the list's items: the item at index i shows the day whose yyyy-MM-dd key is
         * dates.get(i), which onApply uses to map selected indices back to days.
         */
        private final List<String> dates = new ArrayList<String>();
        private Wizard parentWizard;

        ChooseDatesStep() {
            datesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            datesList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    parentWizard.enableFinish(!datesList.isSelectionEmpty());
                }
            });
            JPanel southPanel = new JPanel(new BorderLayout(0, 5));
            southPanel.add(progressBar, BorderLayout.NORTH);
            southPanel.add(messageLabel, BorderLayout.SOUTH);
            mainPanel.add(new JScrollPane(datesList), BorderLayout.CENTER);
            mainPanel.add(southPanel, BorderLayout.SOUTH);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        }

        public void setParentWizard(Wizard wizard) {
            parentWizard = wizard;
        }

        public JPanel getMainPanel() {
            return mainPanel;
        }

        public String getTitle() {
            return BUNDLE.getString("calendar_import_events_choose_dates_title");
        }

        public String getDescription() {
            return BUNDLE.getString("calendar_import_events_choose_dates_description");
        }

        /**
         * Needs sourceCalendarProject from step 1; it is rebuilt from scratch each time the step
         * is entered.
         */
        public void init() {
            // Day (yyyy-MM-dd, so sorted by date) to the text shown for it.
            TreeMap<String, String> days = new TreeMap<String, String>();
            for (CalendarProject.Event event : sourceCalendarProject.user_event_list) {
                // Same filter as the side list of events; several events on one day are joined,
                // e.g. "Party" then "Trip" give "Party, Trip".
                if (event.selected && event.date != null && event.display_name != null && !event.display_name.trim().isEmpty()) {
                    String text = days.get(event.date);
                    days.put(event.date, text == null ? event.display_name : text + ", " + event.display_name);
                }
            }
            // Every day with a photo is listed, even with no event; the bracketed photo label is
            // appended after a space, or is the whole text for a photo-only day.
            for (String date : sourceCalendarProject.photo_event_map.keySet()) {
                String text = days.get(date);
                String photo = "(" + BUNDLE.getString("calendar_import_events_photo") + ")";
                days.put(date, text == null ? photo : text + " " + photo);
            }

            dates.clear();
            List<String> items = new ArrayList<String>();
            for (String date : days.keySet()) {
                Calendar day = CalendarProject.convertStringToCalendar(date);
                // Keys that do not parse are skipped in both lists together, which keeps dates and
                // items aligned by index.
                if (day != null) {
                    dates.add(date);
                    items.add(CalendarProject.getYearMonthAndDayDatePrettyString(day) + "  -  " + days.get(date));
                }
            }
            datesList.setListData(items.toArray(new String[items.size()]));
            if (!items.isEmpty()) {
                // Every listed day starts selected, so Finish imports everything unless the user
                // narrows it.
                datesList.setSelectionInterval(0, items.size() - 1);
            }

            // The bar stays hidden until an import starts.
            progressBar.setVisible(false);
            messageLabel.setForeground(Color.RED);
            messageLabel.setText(items.isEmpty() ? BUNDLE.getString("calendar_import_events_nothing") : " ");
            parentWizard.setFinishCaption(BUNDLE.getString("calendar_import_events_import_button"));
            // The selection listener keeps Finish in step afterwards; deselecting everything
            // disables it.
            parentWizard.enableFinish(!datesList.isSelectionEmpty());
            parentWizard.setFinishAsDefaultButton();
        }

        public void dispose() {
        }

        /**
         * Runs the import of the chosen days into the open calendar and reports the result.
         */
        public boolean onApply() {
            List<Calendar> chosenDays = new ArrayList<Calendar>();
            for (int index : datesList.getSelectedIndices()) {
                // Each key here already parsed in init, so each entry is a Calendar for one chosen
                // day.
                chosenDays.add(CalendarProject.convertStringToCalendar(dates.get(index)));
            }
            if (chosenDays.isEmpty()) {
                return false;
            }

            // The monitor's total is the number of chosen days, e.g. 12 days give a bar that
            // completes after 12 steps.
            final ProgressBarMonitor progressMonitor = new ProgressBarMonitor(false, chosenDays.size(), progressBar);
            progressMonitor.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The command runs on the Swing thread, so the bar is painted at each change.
                    progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
                }
            });
            progressBar.setVisible(true);
            // Lays out the newly visible bar before the command starts, so it has a size when
            // painted during the import.
            mainPanel.validate();

            // Runs on the calling thread and returns only when the import has ended or failed.
            CommandFactory.execute(EnumCommand.IMPORT_CALENDAR_EVENTS, sourceCalendarProject, sourcePhotoProxyDir, chosenDays, progressMonitor);

            // The command stops the monitor once every day is imported; a failed command is only
            // logged.
            if (!progressMonitor.isCompleted()) {
                // The bar is hidden again, the error text is shown in the step, and false is
                // returned so success is not reported.
                progressBar.setVisible(false);
                messageLabel.setText(BUNDLE.getString("calendar_import_events_error"));
                return false;
            }
            // Success is reported in a dialog before true is returned.
            JOptionPane.showMessageDialog(ImportCalendarEventsWizard.this,
                    Resource.BUNDLE.getString(Resource.CALENDAR_IMPORT_EVENTS_COMMAND_COMPLETE), null, JOptionPane.INFORMATION_MESSAGE);
            return true;
        }
    }
}

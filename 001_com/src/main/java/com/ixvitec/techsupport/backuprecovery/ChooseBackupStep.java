package com.ixvitec.techsupport.backuprecovery;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.ixvitec.bookdesigner.book.BookFactory;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.wizard.IWizardStep;
import com.ixvitec.gui.wizard.Wizard;
import com.ixvitec.techsupport.Resources;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.awt.Insets;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChooseBackupStep implements IWizardStep {

    private JPanel panelMain;
    private JScrollPane scrollPane;
    private Wizard parentWizard;
    private JList backupsList;
    private ChooseProjectStep chooseProjectStep;
    private BackupListElement selectedBackup;
    private final Pattern fileNameToDateRegex;

    class BackupListElement {
        private File file;

        public BackupListElement(File file) {
            this.file = file;
        }

        @Override
        public String toString() {
            Matcher matcher = fileNameToDateRegex.matcher(file.getName());
            if (matcher.find()) {
                String date = matcher.group(2);
                String hours = matcher.group(3);
                String minutes = matcher.group(4);
                
                return String.format("%s, %s:%s", date, hours, minutes);
            } else {
                return file.getName();
            }
        }

        public File getFile() {
            return file;
        }
    }

    public ChooseBackupStep(ChooseProjectStep projectStep) {
        $$$setupUI$$$();
        fileNameToDateRegex = Pattern.compile("(__(\\d\\d\\d\\d-\\d\\d-\\d\\d)__(\\d\\d)-(\\d\\d)(.*))\\.");
        chooseProjectStep = projectStep;
    }

    @Override
    public void setParentWizard(Wizard parentWizard) {
        this.parentWizard = parentWizard;
    }

    @Override
    public JPanel getMainPanel() {
        return panelMain;
    }

    @Override
    public String getTitle() {
        return String.format(Resources.BackupRecoveryWizardBundle.getString("ChooseBackup_Title"),
                chooseProjectStep.getSelectedProjectName());
    }

    @Override
    public String getDescription() {
        return Resources.BackupRecoveryWizardBundle.getString("ChooseBackup_Description");
    }

    @Override
    public void init() {
        parentWizard.setNextVisible(true);
        parentWizard.setFinishVisible(false);

        Object[] backups = getExistingBackupsList(chooseProjectStep.getSelectedProjectName());
        backupsList = new JList(backups);
        backupsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        scrollPane.setViewportView(backupsList);

        backupsList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                parentWizard.enableNext(true);

                selectedBackup = (BackupListElement) backupsList.getSelectedValue();
            }
        });
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean onApply() {
        String projectHomeDir = Utilities.getProjectHomeDir(chooseProjectStep.getSelectedProjectName());

        boolean isSelectedProjectXmlParseSuccessful = false;
        try {
            String xmlString = BookFactory.getProjectString(getSelectedBackupFile().getAbsolutePath());
            SmallXMLParser xmlParser = new SmallXMLParser(xmlString);
            Node rootNode = xmlParser.getRootNode();
            isSelectedProjectXmlParseSuccessful = rootNode != null;
        } catch (Exception e) {
            Utilities.print("Cannot parse selected project file: " + getSelectedBackupFile().getAbsolutePath());
        }

        if (isSelectedProjectXmlParseSuccessful) {

            try {
                // nothing is overwritten unless the current files are backed up first
                backupCurrentFiles(projectHomeDir);
                Utilities.copyFile(getSelectedBackupFile(), new File(projectHomeDir,
                        "project.xml"));

                String backupDateString = getBackupDateString();
                String selectedCalendarJsonBackupFilename = "calendar" + backupDateString + ".json";
                File selectedCalendarBackupFile = new File(projectHomeDir, selectedCalendarJsonBackupFilename);
                if (selectedCalendarBackupFile.exists()) {
                    Utilities.copyFile(selectedCalendarBackupFile, new File(projectHomeDir, "calendar.json"));                    
                }
            } catch (IOException e) {
                JOptionPane.showMessageDialog(panelMain, Resources.BackupRecoveryWizardBundle
                        .getString("IO_ERROR_WRITE"),
                        "", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            
            return true;
        } else {
            JOptionPane.showMessageDialog(panelMain, Resources.BackupRecoveryWizardBundle
                    .getString("ChooseProject_Parse_Error"), "", JOptionPane.ERROR_MESSAGE);

            return false;
        }
    }

    private void backupCurrentFiles(String projectHomeDir) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("__yyyy-MM-dd__HH-mm__");
        String nowText = format.format(new Date());
        
        String bareFilename = "project.xml".substring(0, "project.xml".lastIndexOf('.'));
        String projectBackupFilename = getBackupFileNameBeforeRevert(bareFilename, "xml", nowText);

        writeBackupFiles(projectHomeDir, projectBackupFilename, nowText);
    }

    private String getBackupFileNameBeforeRevert(String bareFilename, String extension, String nowText) {
        String revertToText = getBackupDateString();
        return String.format("%s%s__before_revert_to__%s.%s", bareFilename, nowText, revertToText, extension);
    }

    private String getBackupDateString() {
        String revertToText = "backup";
        Matcher matcher = fileNameToDateRegex.matcher(getSelectedBackupFile().getName());
        if (matcher.find()) {
            return matcher.group(1);
        }
        return revertToText;
    }

    private void writeBackupFiles(String projectHomeDir, String projectBackupFilename, String nowText) throws IOException {
        try {

            Utilities.copyFile(new File(projectHomeDir + "project.xml"), new File(projectHomeDir
                    + projectBackupFilename));

            File calendarProjectFile = new File(projectHomeDir + "calendar.json");
            if (calendarProjectFile.exists()) {

                String calendarJsonBackupFilename = getBackupFileNameBeforeRevert("calendar", "json", nowText);

                Utilities.copyFile(calendarProjectFile, new File(projectHomeDir
                        + calendarJsonBackupFilename));
            }
        } catch (Exception e) {
            Utilities.print("backup to disk - <" + projectBackupFilename + "> - UTF-8 : " + e.toString());
            throw e;
        }
    }

    public File getSelectedBackupFile() {
        return selectedBackup.getFile();
    }

    public String getSelectedBackupString() {
        return selectedBackup.toString();
    }

    public Object[] getExistingBackupsList(String projectName) {
        File projectHomeDir = new File(Utilities.getProjectHomeDir(projectName));
        assert projectHomeDir.exists();

        // Find and expand backup zips into project dir
        File[] zipFiles = projectHomeDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".zip");
            }
        });
        ArrayList<File> failedZips = new ArrayList<File>();
        for (File file : zipFiles) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(file.getPath());

                for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();

                    // Skip entries that would be written outside the project dir
                    File entryFile = new File(projectHomeDir, entry.getName());
                    if (!entryFile.getCanonicalPath().startsWith(projectHomeDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    int fileSize = (int) entry.getSize();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry)));
                    char[] fileCharArray = new char[fileSize];
                    int readCount = 0;
                    int n;
                    while (readCount < fileSize && (n = reader.read(fileCharArray, readCount, fileSize - readCount)) > 0) {
                        readCount += n;
                    }

                    BufferedWriter writer = new BufferedWriter(new FileWriter(entryFile));
                    try {
                        writer.write(fileCharArray, 0, readCount);
                    } finally {
                        writer.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failedZips.add(file);
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        for (File file : zipFiles) {
            if (!failedZips.contains(file)) {
                file.delete();
            }
        }

        File[] backupFiles = projectHomeDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith("__.xml") && new File(dir, name).length() > 100;
            }
        });

        ArrayList<BackupListElement> returned = new ArrayList<BackupListElement>();
        for (File file : backupFiles) {
            returned.add(new BackupListElement(file));
        }

        // Descending sort by toString() of each element
        Collections.sort(returned, new Comparator<BackupListElement>() {
            @Override
            public int compare(BackupListElement element2, BackupListElement element1) {
                return element1.toString().compareTo(element2.toString());
            }
        });

        return returned.toArray();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your
     * code!
     *
     * @noinspection
     */
    private void $$$setupUI$$$() {
        panelMain = new JPanel();
        panelMain.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        scrollPane = new JScrollPane();
        panelMain.add(scrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection
     */
    public JComponent $$$getRootComponent$$$() {
        return panelMain;
    }
}
